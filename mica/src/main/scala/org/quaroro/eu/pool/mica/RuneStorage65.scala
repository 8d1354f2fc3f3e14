/*
 * A component that keeps a map from long keys to runes plus four long-to-int maps per world, and
 * saves and loads them through a view. writeData groups keys by rune, writes one indexed block per
 * rune and splits each key with unpackLong. readData loads from the count read under "c", but only
 * when it matches shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.util.Identifier

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] object RuneStorage65 {
  val shift: RuneShift.RuneShift = RuneShift(65)

  final lazy given key: ComponentKey[RuneStorage65] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes65"), classOf[RuneStorage65]
  )

}

private[mica] case class RuneStorage65(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {

  override type Concrete = RuneStorage65

  final override lazy given ComponentKey[Concrete] = RuneStorage65.key

  // Lookups of absent keys return EmptyRune instead of null, which writeData relies on when it
  // drops that group.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // A true "m" entry empties all five maps first, so a load replaces the current data instead of
    // merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any other count, including the -1 fallback, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage65.shift =>
        (0L until RuneStorage65.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          } foreach { (_, k, v, p) =>
            val r = Identifier.method_12829(p)
            // Strings that fail to parse give null and are skipped, so they add no entry.
            Option(r).foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // This inverts the map into rune → keys and removes EmptyRune, so unset entries are never
    // written.
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune

    // The index gives each rune its own suffix; the second rune writes "p1", "h1", "d1", "x10" to
    // "x13".
    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"65$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // The heap values are read in the same key order as h and l, so position j in every array
      // describes the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // boxed heap values are unboxed with null read as 0
      c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }

}
