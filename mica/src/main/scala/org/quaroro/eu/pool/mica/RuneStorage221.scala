/*
 * Stores a map from long keys to Rune values, plus four parallel long-to-int maps, and saves and
 * loads them through read and write views. Writing groups the keys by rune into a palette indexed
 * i. For each entry it stores the rune's identifier as namespace and path, splits each key with
 * unpackLong into two arrays, and writes four arrays of heap values in the same key order. Reading
 * can first clear all five maps, then fills contents from indexed entries only when "c" equals
 * shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage221(
  world: net.minecraft.world.World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends
AbstractRuneStorage {
  import scala.language.unsafeNulls

  // Absent keys in contents come back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage221
  final override lazy given ComponentKey[Concrete] = RuneStorage221.key

  override def readData(c: ReadView): Unit = {
    // The "m" flag defaults to true, so a view without it replaces the current state instead of
    // merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other value, including the -1 returned when "c" is absent, loads no entries.
    c.method_71425("c", -1) match
      case RuneStorage221.shift =>
        for {
          i <- 0L until RuneStorage221.shift
          k =  c.method_71425("k" + i, 0L)
          v =  c.method_71424("v" + i, 0)
          p =  c.method_71428("p" + v, emptyRuneKey.toString)
        } do
          // Option skips the entry when parsing the string gives null.
          Option(class_2960.method_12829(p)).foreach {
            r => contents(k) = registryFor[Rune].method_63535(r)
          }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys, so each distinct rune becomes one palette entry;
    // EmptyRune entries are not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("221" + i, ns.method_12836); c.method_71469("p" + i, ns.method_12832)
      val (h, l) =
        v.map(unpackLong(_)).unzip

      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p3, p4) =
        // The heap values follow the order of the keys in v, so position j of the h, d and every x
        // array refers to the same key.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) =
        p3.unzip
      val (x2, x3) =
        p4.unzip

      // Null values are stored as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    }
  }
}
private[mica] object RuneStorage221 {
  val shift: RuneShift.RuneShift = RuneShift(221)

  final lazy given key: ComponentKey[RuneStorage221] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes221"), classOf[RuneStorage221])
}
