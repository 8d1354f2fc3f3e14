package org.quaroro.eu.pool.mica

/** The shared helpers, for the files that import them from here. */
object Defs:
  export org.quaroro.eu.pool.mica.unpackLong
