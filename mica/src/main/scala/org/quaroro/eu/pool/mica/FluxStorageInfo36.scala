/*
 * Pairs a World with a fastutil Long2FloatMap of long keys to float values, and exposes the pair
 * as a Cardinal Components API component.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.Component

/**
 * Being a case class, equality and hashCode come from both world and contents, and only code
 * inside package mica can see it.
 */
private[mica] case class FluxStorageInfo36(world: World, contents: Long2FloatMap) extends Component {
  override def readData(readView: ReadView): Unit = ???

  override def writeData(writeView: WriteView): Unit = ???
}
