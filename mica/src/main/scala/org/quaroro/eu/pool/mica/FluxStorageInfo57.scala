/*
 * Holds one world together with a map from long keys to float values, as a component type the
 * component library can attach.
 */
package org.quaroro.eu.pool.mica

import scala.language.unsafeNulls

import org.ladysnake.cca.api.v3.component.Component

import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import it.unimi.dsi.fastutil.longs.Long2FloatMap

/**
 * As a case class, equality and hashing go by both fields, and copy reuses the same map object
 * rather than duplicating it.
 */
private[mica] case class FluxStorageInfo57(val world: World, val contents: Long2FloatMap) extends Component {
  override def readData(readView: ReadView): Unit = ???
  override def writeData(writeView: WriteView): Unit = ???
}
