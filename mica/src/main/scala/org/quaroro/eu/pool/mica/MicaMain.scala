package org.quaroro.eu.pool.mica

import net.fabricmc.api.ModInitializer
import net.minecraft.registry.Registry

/** The mod's main entry point: sets the rune registry up. */
class MicaMain extends ModInitializer:

  override def onInitialize(): Unit = Registry.register(Rune.registry, emptyRuneKey, EmptyRune)
