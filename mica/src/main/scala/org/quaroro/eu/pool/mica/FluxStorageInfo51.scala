/*
 * Provides a Cardinal Components API component that keeps one world alongside a primitive
 * long-to-float map.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.Component
import net.minecraft.storage._
import net.minecraft.world._
import it.unimi.dsi.fastutil.longs._

/**
 * The case class derives equality and hashCode from its two fields, the world and the map.
 */
private[mica] case class FluxStorageInfo51(world: World, contents: Long2FloatMap) extends Component {

  override def readData(readView: ReadView): Unit = ???

  override def writeData(writeView: WriteView): Unit = ???
}
