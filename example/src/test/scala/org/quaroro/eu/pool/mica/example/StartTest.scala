/*
 * Checks the mod through the example host: a pickaxe clears runes from a block and ends the use
 * with success, other uses keep the item's own result, the example files run end to end, and each
 * registered storage keeps the layout that StorageLayout checks. The companion object registers
 * two runes as another mod would, before any test reads one.
 */
package org.quaroro.eu.pool.mica.example

import java.nio.file.Path

import scala.jdk.CollectionConverters.*

import net.minecraft.class_1269
import net.minecraft.class_1792
import net.minecraft.class_1838
import net.minecraft.class_2338
import net.minecraft.class_3489
import net.minecraft.registry.Registry
import net.minecraft.world.World
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.DynamicTest
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.TestFactory
import org.quaroro.eu.pool.mica.AbstractRuneStorage
import org.quaroro.eu.pool.mica.EmptyRune
import org.quaroro.eu.pool.mica.Rune

object StartTest:
  // the start, through the example host, and two runes that another mod registers
  Seq(StorageLayout.runeA, StorageLayout.runeB).foreach(ExampleHost.registerRune)
  /**
   * If the registration above had not run, this lookup would give the registry default, EmptyRune,
   * and the tests would chip nothing.
   */
  val rune: Rune = Rune.registry.method_63535(StorageLayout.runeA)

class StartTest:
  import StartTest.rune

  private val pos = class_2338(1, 64, -2)

  private def storages(world: World) =
    ExampleHost.componentKeys.map(_.get(world).asInstanceOf[AbstractRuneStorage])

  private def use(item: class_1792, world: World) = ExampleHost.useOnBlock(item, class_1838(world, pos))

  @Test def pickaxeChipsTheRuneOffTheBlock(): Unit =
    val world = ExampleHost.newWorld()
    // Only the last storage gets the rune, yet afterwards every storage must hold EmptyRune at
    // pos.
    storages(world).last(pos) = rune
    assertSame(class_1269.field_5812, use(class_1792(class_3489.field_42614), world))
    assertTrue(storages(world).forall(_(pos) == EmptyRune))

  @Test def otherItemsAndEmptyBlocksActAsUsual(): Unit =
    val world = ExampleHost.newWorld()
    // No storage holds a rune at pos, so the pickaxe leaves the callback alone and the item's own
    // result comes back.
    assertSame(class_1269.field_5811, use(class_1792(class_3489.field_42614), world))
    storages(world).head(pos) = rune
    assertSame(class_1269.field_5811, use(class_1792(), world))
    assertSame(rune, storages(world).head(pos))

  @Test def exampleLoadsUsesAndSaves(): Unit =
    val out = ExampleHost.run(Path.of("world.txt"), Path.of("uses.txt"))
    // The first three lines are the uses, in the uses file's order; the component values follow.
    assertEquals(Seq("use pickaxe 0 64 0 -> SUCCESS", "use pickaxe 5 64 5 -> PASS", "use stick 1 64 0 -> PASS"), out.take(3))
    assertTrue(out.contains("mica:runes2 p0 ember"), out.mkString("\n"))
    // A storage with no palette entries writes no values, so no line carries its id.
    assertFalse(out.exists(_.startsWith("mica:runes1 ")), out.mkString("\n"))

  @TestFactory def everyStorageKeepsTheSharedLayout(): java.util.List[DynamicTest] =
    assertEquals(ExampleHost.declaredComponents, ExampleHost.componentKeys.map(_.getId.toString))
    val world = ExampleHost.newWorld()
    storages(world).map: storage =>
      // The shift comes from the class name, e.g. RuneStorage3 gives 3.
      val n = storage.getClass.getSimpleName.stripPrefix("RuneStorage").toInt
      DynamicTest.dynamicTest(s"RuneStorage$n", () => StorageLayout.check(storage, n))
    .asJava
