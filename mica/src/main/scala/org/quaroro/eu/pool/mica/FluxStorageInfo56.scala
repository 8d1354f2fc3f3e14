/*
 * Keeps a world and a long-to-float map together as one component, restricted to package mica by
 * its private qualifier.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.Component

/**
 * Being a case class, it provides copy, so a new instance can swap in a different world or map
 * while keeping the other field.
 */
private[mica] case class FluxStorageInfo56(
  world: World,
  contents: Long2FloatMap
) extends Component:
  override def readData(readView: net.minecraft.storage.ReadView): Unit = ???
  override def writeData(
    writeView: net.minecraft.storage.WriteView
  ): Unit = ???
