/*
 * Maps packed block positions to runes, alongside four int heaps, in a world component; each
 * subclass supplies the maps, its world and the component key for its concrete type.
 */
package org.quaroro.eu.pool.mica

import java.util.function.LongFunction

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_1937
import net.minecraft.class_2338
import org.ladysnake.cca.api.v3.component.Component
import org.ladysnake.cca.api.v3.component.ComponentKey

/** A world component that keeps a rune, and four heap values, per block position's packed long. */
abstract class AbstractRuneStorage extends Component:

  type Concrete <: AbstractRuneStorage

  def world: class_1937

  def contents: Long2ObjectMap[Rune]

  def heap0: Long2IntMap

  def heap1: Long2IntMap

  def heap2: Long2IntMap

  def heap3: Long2IntMap

  given given_ComponentKey_Concrete: ComponentKey[Concrete]

  /**
   * Goes through the map's primitive long lookup, so an unset position gives the map's default
   * return value.
   */
  def apply(pos: class_2338): Rune = (contents: LongFunction[Rune]).apply(pos.method_10063())

  def update(pos: class_2338, rune: Rune): Unit = contents.put(pos.method_10063(), rune)

object AbstractRuneStorage
