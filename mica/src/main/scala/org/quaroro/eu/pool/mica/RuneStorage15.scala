/*
 * Holds runes for one world, keyed by long keys, with four parallel long-to-int heap tables, and
 * moves them to and from component save views. Writing groups keys by rune into a palette and
 * stores each rune's identifier, the unpacked halves of its keys and the matching heap values.
 * Reading may first clear everything, then loads key-to-rune entries only when the stored count
 * matches shift. The companion registers the component key that the instance exposes.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.`class_2960` as Identifier
import net.minecraft.`class_11368` as ReadView
import net.minecraft.`class_11372` as WriteView
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import net.minecraft.`class_1937` as World
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage15(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage15

  import RuneStorage15.*

  // Absent keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without it wipes the map and all four heaps before
    // loading.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Entries load only when the stored count equals shift; any other value, including the -1
    // default, leaves contents as they are.
    c.method_71425("c", -1) match {
      case RuneStorage15.shift =>
        for
          i <- 0L until RuneStorage15.shift
          k = c.method_71425(s"k${i}", 0)
          v = c.method_71424(s"v${i}", 0)
          p = c.method_71428(s"p${v}", emptyRuneKey.toString)

          t = Identifier.method_12829(p)
          // A string that Identifier cannot parse gives null, and that entry is skipped.
          if t != null
        do contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
    }

  override def writeData(c: WriteView): Unit =
    // write palette.
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    // Palette index i ties each rune's name, key halves and heap arrays together; for example the
    // second distinct rune writes p1, h1, d1 and x10 to x13.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k);
      c.method_71469(s"15${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)

      // Each key is split by unpackLong, so the h and d arrays stay parallel to the key order in
      // v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)

      // Heap values are gathered in the same order as v, which keeps the x arrays aligned with h
      // and d.
      val (p1, p2) = v
        .map(idx => heap0(idx) -> heap1(idx) -> (heap2(idx) -> heap3(idx)))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries are written as 0
      def g(s: Char, x: Array[Integer]) = c.method_71473(s"x${i}${s}", x.map(v => if (null == v) 0 else (v: Int)))

      g('0', x0.toArray)
      g('1', x1.toArray)
      g('2', x2.toArray)
      g('3', x3.toArray)
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage15.key

private[mica] object RuneStorage15:
  /**
   * Serves both as the count tag readData expects and as the number of entries it loads.
   */
  val shift: RuneShift = 15

  given key: ComponentKey[RuneStorage15] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes15"),
    classOf[RuneStorage15],
  )
