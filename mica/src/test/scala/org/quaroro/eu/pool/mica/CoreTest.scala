/*
 * Runs the mod's initializer once, registers a fire rune, and checks the long splitting, the rune
 * registry's lookups both ways, the registry default, and a storage's reads and writes by packed
 * position.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2338
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.world.World
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.Test

object CoreTest:
  // the main entry point, run once as Fabric Loader would, and a rune that another mod registers
  MicaMain().onInitialize()
  val fire: Rune = Registry.register(Rune.registry, class_2960.method_60655("mica", "fire"), new Rune {})

class CoreTest:
  import CoreTest.fire

  @Test def unpackLongSplitsIntoHighAndLowInts(): Unit =
    assertEquals((0x12345678, 0x9abcdef0), java.lang.Long.valueOf(0x123456789abcdef0L).unpackLong)
    // The high half of -5 is all ones, so it gives -1, and the low half stays -5.
    assertEquals((-1, -5), java.lang.Long.valueOf(-5L).unpackLong)

  @Test def runeRegistryMapsIdsAndRunesBothWays(): Unit =
    assertSame(fire, byHavingRegistry[Rune].method_63535(class_2960.method_60655("mica", "fire")))
    assertEquals("mica:fire", registryFor[Rune].method_10221(fire).toString)
    // An id with no registered rune falls back to the default, EmptyRune.
    assertSame(EmptyRune, byHavingRegistry[Rune].method_63535(class_2960.method_60655("mica", "unknown")))
    assertEquals(emptyRuneKey, registryFor[Rune].method_10221(EmptyRune))

  @Test def storageKeepsRunesByPackedPosition(): Unit =
    val storage = RuneStorage1(World())
    val pos = class_2338(-3, 64, 7)
    storage(pos) = fire
    assertSame(fire, storage(pos))
    assertSame(fire, (storage.contents: java.util.function.LongFunction[Rune]).apply(pos.method_10063()))
    // A position that was never set reads as EmptyRune.
    assertSame(EmptyRune, storage(class_2338(3, 64, 7)))
