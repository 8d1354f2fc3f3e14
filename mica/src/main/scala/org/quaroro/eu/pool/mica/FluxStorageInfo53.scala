/*
 * Pairs a world with a map from long keys to float values and exposes the pair as a component,
 * visible only inside package mica.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.Component

/**
 * Case-class equality and hashing cover both fields, so two instances whose maps hold equal
 * entries compare equal.
 */
private[mica] case class FluxStorageInfo53(
  world: World,
  contents: Long2FloatMap
) extends Component:
  override def readData(readView: net.minecraft.storage.ReadView): Unit = ???
  override def writeData(
    writeView: net.minecraft.storage.WriteView
  ): Unit = ???
