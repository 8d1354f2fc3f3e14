/*
 * Stores a rune for each long key in a map whose default is EmptyRune, alongside four parallel
 * long-to-int maps, and syncs them through the component read and write hooks. On read, the maps
 * are optionally cleared and entries are loaded only when the stored count matches shift. On
 * write, keys are grouped by rune into numbered palette entries.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import net.minecraft.{
  class_2960,
  class_11368,
  class_11372,
  class_1937
}
import org.ladysnake.cca.api.v3.component.ComponentKey
import it.unimi.dsi.fastutil.longs.{
  Long2ObjectMap,
  Long2IntMap,
  Long2IntOpenHashMap
}

private[mica] case class RuneStorage549(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  import RuneStorage549._
  import Duck.given
  // Lookups of absent keys yield EmptyRune, which writeData then leaves out.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage549
  final override given ComponentKey[Concrete] = RuneStorage549.key
  override def readData(c: class_11368): Unit = {
    // The "m" flag defaults to true, so data without it replaces all five maps instead of merging
    // into them.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    c.method_71425("c", -1) match {
      // A missing count reads as -1, so anything but an exact match with shift loads nothing.
      case n if n == shift.toLong => {
        val raw = (0L until shift.toLong).map(i => {
          val k = c.method_71425("k"+i, 0)
          val v = c.method_71424("v"+i, 0)
          val p = c.method_71428("p"+v, emptyRuneKey.toString)
          (i, k, v, p)
        })
        for ((i, k, v, p) <- raw) {
          // Entries whose path gives a null identifier become None here and are skipped.
          Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to list of keys, so each distinct rune is written once; EmptyRune
    // is dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k,v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(shift+"" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split by unpackLong into two halves kept as parallel arrays, e.g. index 0
      // gives "h0" and "d0".
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The heap values are taken in the same key order as h and d, so "x00" to "x03" line up with
      // them position by position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i+"0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i+"1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i+"2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i+"3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    }
  }
}
private[mica] object RuneStorage549 {
  val shift: RuneShift.RuneShift = RuneShift(549)
  final given key: ComponentKey[RuneStorage549] = {
    import org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate
    // The component id has namespace "mica" and path "runes" followed by shift's string form.
    getOrCreate(class_2960.method_60655("mica", "runes"+shift), classOf[RuneStorage549])
  }
}
