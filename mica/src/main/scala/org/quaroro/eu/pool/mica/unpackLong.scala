package org.quaroro.eu.pool.mica

/** A long split into its high and its low int. */
extension (l: java.lang.Long) def unpackLong: (Int, Int) = ((l >>> 32).toInt, l.toInt)
