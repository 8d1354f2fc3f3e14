/*
 * Holds a world together with a map from long keys to float values as a Cardinal Components
 * component, with read and write hooks.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2FloatMap
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.Component

/**
 * Case-class equality and hashing use both fields, so two instances match when their worlds and
 * maps are equal.
 */
private[mica] case class FluxStorageInfo5(world: World, contents: Long2FloatMap) extends Component {
  override def readData(readView: ReadView): Unit = {
    ???
  }

  override def writeData(writeView: WriteView): Unit = {
    ???
  }
}
