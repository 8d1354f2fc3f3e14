/*
 * Stores a world alongside a long-keyed map of float values, packaged as a component that code
 * outside package mica cannot reach.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.Component

/**
 * Equality and hashCode derive from both world and contents, so instances match only when they
 * hold equal worlds and equal maps.
 */
private[mica] case class FluxStorageInfo55(
  world: World,
  contents: Long2FloatMap
) extends Component:
  override def readData(readView: net.minecraft.storage.ReadView): Unit = ???
  override def writeData(
    writeView: net.minecraft.storage.WriteView
  ): Unit = ???
