/*
 * Declares a Cardinal Components API component bundling a world with a map of long keys to float
 * values.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.Component
import net.minecraft.storage._
import net.minecraft.world._
import it.unimi.dsi.fastutil.longs._

/**
 * Equality and hashCode come from the case class, so both the world and the map take part.
 */
private[mica] case class FluxStorageInfo52(world: World, contents: Long2FloatMap) extends Component {

  override def readData(readView: ReadView): Unit = ???

  override def writeData(writeView: WriteView): Unit = ???
}
