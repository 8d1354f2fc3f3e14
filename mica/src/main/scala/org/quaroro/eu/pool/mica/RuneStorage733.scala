/*
 * Persists a map from long keys to Rune values, plus four parallel long-to-int maps, as a
 * component. writeData groups keys by rune into a palette. For each rune it writes the
 * identifier's two parts, the keys split by unpackLong, and the four heap values of those keys,
 * all index-aligned. readData may first clear every map, then restores runes only when the stored
 * count matches the shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage733
  ( world: World
  , contents: Long2ObjectMap[Rune] = Duck.mkMap()
  , heap0: Long2IntMap = new Long2IntOpenHashMap
  , heap1: Long2IntMap = new Long2IntOpenHashMap
  , heap2: Long2IntMap = new Long2IntOpenHashMap
  , heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage733

  override def readData(c: ReadView): Unit =
    // Clearing also happens when "m" is absent, because its default is true.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // The -1L default means a view without "c" matches no case and restores nothing.
    val count = c.method_71425("c", -1L)
    count match
      case RuneStorage733.shift =>
        def readEntry(i: Long) =
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)

        def restore(t: (Long, Long, Int, String)) =
          val (_, k, _, p) = t
          // A null parse result is skipped by Option rather than stored.
          Option(Identifier.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }

        (0L until RuneStorage733.shift).map(readEntry).foreach(restore)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // This inverts key-to-rune into rune-to-keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2] and
    // B->[3].
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune // Remove EmptyRune from serialization

    // Each palette entry gets the next suffix i, shared by all of its keys.
    var i = 0
    palette.foreach { x =>
      def writeEntry =
        val (k, v) = x
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"733$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())

        // h and d stay index-aligned with the rune's key list.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        // The four heap arrays follow the same key order as h and d.
        val (p1, p2) = v.map { x => (
            (heap0(x), heap1(x)),
            (heap2(x), heap3(x))
          )}.unzip

        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Missing (null) heap values are written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      writeEntry
      i += 1
    }

  override given ComponentKey[Concrete] = RuneStorage733.key

private[mica] object RuneStorage733:
  val shift: RuneShift.RuneShift = RuneShift(733)

  /**
   * Registered under namespace mica, path runes733.
   */
  given key: ComponentKey[RuneStorage733] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes733"),
    classOf[RuneStorage733])
