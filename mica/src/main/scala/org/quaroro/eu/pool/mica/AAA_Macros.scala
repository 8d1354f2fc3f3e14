package org.quaroro.eu.pool.mica

/** The registry lookups, for the files that import them from here. */
object AAA_Macros:
  export org.quaroro.eu.pool.mica.{byHavingRegistry, registryFor}
