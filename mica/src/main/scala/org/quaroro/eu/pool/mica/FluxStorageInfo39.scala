/*
 * Pairs a world with a primitive long-to-float map, exposed as a Cardinal Components component.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.Component
import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

/**
 * Equality and hashing cover both fields, including the map's current entries.
 */
private[mica] case class FluxStorageInfo39(
  world: World,
  contents: Long2FloatMap
) extends Component {
  override def readData(readView: ReadView): Unit = ???
  override def writeData(writeView: WriteView): Unit = ???
}
