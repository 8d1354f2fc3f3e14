package org.quaroro.eu.pool.mica

import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.registry.SimpleDefaultedRegistry

/** What a rune storage keeps at a block position; runes are found by id in the rune registry. */
trait Rune

/** No rune: what a position holds where none was set, and what an unknown id gives. */
case object EmptyRune extends Rune

/** The id of EmptyRune, and the rune registry's default id. */
val emptyRuneKey: class_2960 = class_2960.method_60655("mica", "empty")

/** A registry of T, as found among the givens. */
type HasRegistry[T] = class_2385[T]

/** The registry of T among the givens. */
def byHavingRegistry[T](implicit registry: HasRegistry[T]): class_2385[T] = registry

/** The registry of T among the givens, or the one passed. */
def registryFor[T](implicit registry: HasRegistry[T]): class_2385[T] = registry

export Rune.given

object Rune:

  /** The rune registry: an id with no rune gives EmptyRune. */
  given registry: class_2385[Rune] = SimpleDefaultedRegistry[Rune](emptyRuneKey)

  export org.quaroro.eu.pool.mica.byHavingRegistry

  extension [T](registry: HasRegistry[T]) def registryFor: class_2385[T] = registry
