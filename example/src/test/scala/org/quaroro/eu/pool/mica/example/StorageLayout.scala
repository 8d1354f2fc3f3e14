/*
 * Builds the saved values that a rune storage of shift n reads, runs readData under a missing, a
 * wrong and the right count, with m false and absent, and then decodes what writeData writes back
 * into a map of rune id to position and heap values, which must match the runes that were read.
 */
package org.quaroro.eu.pool.mica.example

import java.time.Duration

import scala.jdk.CollectionConverters.*

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import org.junit.jupiter.api.Assertions.*
import org.junit.jupiter.api.function.ThrowingSupplier
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.quaroro.eu.pool.mica.AbstractRuneStorage
import org.quaroro.eu.pool.mica.EmptyRune
import org.quaroro.eu.pool.mica.Rune

/** The layout that every rune storage reads and writes, checked against one storage of shift n. */
object StorageLayout:

  val runeA: Identifier = Identifier.of("mica", "test_a")
  val runeB: Identifier = Identifier.of("mica", "test_b")

  // entry i names palette entry i % 4: "p0" and "p1" are runes, "p2" doesn't parse, "p3" is missing
  private def position(i: Int): Long = i * 0x100000003L - 5

  /**
   * The count c is n, p0 and p1 are the test runes' ids, and k_i and v_i give entry i's position
   * and palette index; for n = 3 that is k0 = -5 with v0 = 0, k1 = 0xFFFFFFFE with v1 = 1, and k2
   * = 0x200000001 with v2 = 2.
   */
  private def saved(n: Int): Map[String, Any] =
    Map("c" -> n.toLong, "p0" -> runeA.toString, "p1" -> runeB.toString, "p2" -> "Not An Id!")
      ++ (0 until n).flatMap(i => Seq(s"k$i" -> position(i), s"v$i" -> i % 4))

  def check(storage: AbstractRuneStorage, n: Int): Unit =
    val name = storage.getClass.getSimpleName
    val givesKey: ThrowingSupplier[ComponentKey[?]] = () => storage.given_ComponentKey_Concrete
    // The key must come back within five seconds and must map the storage's own world back to this
    // same storage.
    val key = assertTimeoutPreemptively(Duration.ofSeconds(5), givesKey, s"$name gives a key")
    assertSame(storage, key.get(storage.world), s"$name gives its own key")
    // Index 3 gives EmptyRune because "p3" is missing; index 2 has no entry, since its id does not
    // parse and those positions are left out of the expected contents.
    val rune = Map(0 -> Rune.registry.method_63535(runeA), 1 -> Rune.registry.method_63535(runeB), 3 -> EmptyRune)
    val expected = (0 until n).filter(_ % 4 != 2).map(i => position(i) -> rune(i % 4)).toMap
    val kept = 0x7fffffffffL
    // The kept entry, which the saved values do not hold, shows whether a read leaves or replaces
    // what was there.
    storage.contents.put(kept, rune(0))
    storage.heap0.put(kept, 1)
    storage.readData(ReadView((saved(n) - "c" + ("m" -> false)).asJava))
    assertEquals(Map(kept -> rune(0)), storage.contents.asScala.toMap, s"$name reads nothing without its count")
    storage.readData(ReadView((saved(n) + ("c" -> (n + 1L)) + ("m" -> false)).asJava))
    assertEquals(Map(kept -> rune(0)), storage.contents.asScala.toMap, s"$name reads nothing under another count")
    storage.readData(ReadView((saved(n) + ("m" -> false)).asJava))
    assertEquals(expected + (kept -> rune(0)), storage.contents.asScala.toMap, s"$name merges what it reads with m false")
    // With no "m" the read replaces the contents, so the kept entry goes and heap0 is cleared.
    storage.readData(ReadView(saved(n).asJava))
    assertEquals(expected, storage.contents.asScala.toMap, s"$name reads its count-$n layout")
    assertTrue(storage.heap0.isEmpty, s"$name clears its heaps")

    storage.heap0.put(position(0), 10)
    storage.heap1.put(position(0), 11)
    storage.heap2.put(position(0), 12)
    storage.heap3.put(position(0), 13)
    val view = WriteView()
    storage.writeData(view)
    val values = view.values.asScala
    val palette = Iterator.from(0).takeWhile(i => values.contains(s"p$i")).map: i =>
      def ints(key: String) = values(key).asInstanceOf[Array[Int]].toSeq
      // Each position is rebuilt from its high int in h and its low int in d; -5 is stored as h =
      // -1 and d = -5, and -1L << 32 | 0xFFFFFFFB gives back -5.
      val positions = ints(s"h$i").zip(ints(s"d$i")).map((h, d) => h.toLong << 32 | d & 0xffffffffL)
      val heaps = positions.indices.map(j => (0 to 3).map(x => ints(s"x$i$x")(j)))
      // The namespace is stored under the shift followed by the index, e.g. "20" for entry 0 of
      // shift 2.
      val id = s"${values(s"$n$i")}:${values(s"p$i")}"
      id -> positions.zip(heaps).toMap
    .toMap
    // EmptyRune positions are never written; only position(0) carries heap values, 10 to 13, and
    // the others are zero.
    val written = expected.filter(_._2 != EmptyRune).groupMap(e => Rune.registry.method_10221(e._2).toString)(_._1)
      .map((id, ps) => id -> ps.map(p => p -> (if p == position(0) then 10 to 13 else Seq.fill(4)(0))).toMap)
    assertEquals(written, palette, s"$name writes its palette layout")
    // Each palette entry writes exactly eight values: p, the namespace, h, d and x0 to x3.
    assertEquals(palette.size * 8, values.size, s"$name writes nothing else")
