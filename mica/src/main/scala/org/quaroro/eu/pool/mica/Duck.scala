package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap

object Duck:

  /** A new empty map from packed positions to values. */
  def mkMap[T](): Long2ObjectMap[T] = Long2ObjectOpenHashMap[T]()
