package org.quaroro.eu.pool.mica

object RuneShift:

  /** A storage's shift N: the only count "c" its readData reads. */
  type RuneShift = Int

  def apply(shift: Int): RuneShift = shift
