/*
 * Pairs a world with a map from long keys to float values, exposed as a Cardinal Components
 * component visible only inside package mica.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.Component

/**
 * Being a case class, equality and hashing compare both fields, and the constructor keeps the
 * given map by reference.
 */
private[mica] case class FluxStorageInfo42(world: World, contents: Long2FloatMap) extends Component {
  override def readData(readView: ReadView): Unit = ???
  override def writeData(writeView: WriteView): Unit = ???
}
