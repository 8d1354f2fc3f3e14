/*
 * Holds a map from long keys to runes for a world, plus four long-to-int side tables, as a
 * Cardinal Components component registered under key mica:runes481. writeData groups keys by rune
 * into an indexed palette and writes each group's keys, split by unpackLong, alongside that
 * group's side-table values. readData can first clear every map, then reads entries only when the
 * stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_1937
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.`map AsScala`
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage481(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  import contents.defaultReturnValue
  // Absent keys read back as EmptyRune, which writeData drops, so empty positions are never
  // written.
  defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage481

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so stored data replaces existing state unless it explicitly holds
    // false, in which case entries are merged.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Any other value, including the -1L default for a missing entry, loads nothing beyond the
    // optional clear.
    c.method_71425("c", -1L) match
      case RuneStorage481.shift =>
        (0L until RuneStorage481.shift)
          .map: i =>
            val k = c.method_71425("k" ++ i.toString, 0L)
            val v = c.method_71424("v" ++ i.toString, 0)
            // The name key is chosen by the int read under "v", not by i, and falls back to
            // emptyRuneKey.
            val p = c.method_71428("p" ++ v.toString, emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            // Strings that do not parse as identifiers are skipped, leaving that key unchanged.
            Option(class_2960.method_12829(p)).foreach: r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  }
  override def writeData(c: class_11372): Unit = {
    // For example, {1→A, 2→A, 3→B} becomes A→[1, 2] and B→[3], and i numbers these groups.
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune

    palette.zipWithIndex.foreach: a =>
      val ((k, v), i) = a

      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("481" ++ i.toString, ns.method_12836)
      c.method_71469("p" ++ i.toString, ns.method_12832)

      // Both arrays follow the order of v, so position j in each belongs to the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" ++ i.toString, h.toArray)
      c.method_71473("d" ++ i.toString, l.toArray)

      // The four heap arrays follow the same key order as the h and d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap values are written as 0
      c.method_71473("x" ++ i.toString ++ "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" ++ i.toString ++ "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" ++ i.toString ++ "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" ++ i.toString ++ "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
  }

  override given ComponentKey[Concrete] = RuneStorage481.key
}

private[mica] object RuneStorage481 {
  val shift: RuneShift.RuneShift = RuneShift(481)

  given key: ComponentKey[RuneStorage481] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes481"), classOf[RuneStorage481])
}
