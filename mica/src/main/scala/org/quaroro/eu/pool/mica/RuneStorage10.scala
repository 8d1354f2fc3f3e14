/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, as a
 * registered component, and moves them to and from saved data. readData can clear every map, then
 * loads one rune per index only when a stored marker equals the shift. writeData groups keys by
 * rune, drops empty runes, and writes each group under index-suffixed fields.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*

import net.minecraft.{class_1937, class_2960}
import net.minecraft.class_11368
import net.minecraft.class_11372

import RuneShift.RuneShift

private[mica] object RuneStorage10:
  val shift: RuneShift = RuneShift(10)
  import AAA_Macros.given

  final given key: ComponentKey[RuneStorage10] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes10"),
    classOf[RuneStorage10])
end RuneStorage10

private[mica] case class RuneStorage10(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  import AAA_Macros.*

  override type Concrete = RuneStorage10
  final override given ComponentKey[Concrete] = RuneStorage10.key
  // Absent keys read as EmptyRune instead of null, and writeData drops the EmptyRune group, so
  // empty cells are never written.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so loading replaces all maps, and a stored false merges loaded
    // entries into the current ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other marker, including the -1 default, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage10.shift =>
        (0L until RuneStorage10.shift)
        .map: i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // A string that fails to parse yields null and is skipped, leaving that key unchanged.
          Option(t) foreach: t =>
            contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
  end readData

  override def writeData(c: class_11372): Unit =
    // Example: contents {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, written as groups 0 and 1.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
        c.method_71469("10" + i, ns.method_12836)
        c.method_71469(s"p" + i, ns.method_12832)
        // Position j in every array of group i refers to the same key.
        val (h, l) = (v.map(unpackLong(_))).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = (v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // positions missing from a heap are written as 0
        c.method_71473(s"x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1
  end writeData
end RuneStorage10
