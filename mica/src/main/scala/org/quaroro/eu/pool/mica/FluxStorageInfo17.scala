/*
 * Pairs a world with a map from long keys to float values, as a Cardinal Components component with
 * hooks for reading and writing views.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.Component

private[mica]
case class FluxStorageInfo17(world: net.minecraft.world.World, contents: Long2FloatMap) extends Component {

  override def readData(readView: ReadView): Unit = ???

  override def writeData(writeView: WriteView): Unit = ???
}
