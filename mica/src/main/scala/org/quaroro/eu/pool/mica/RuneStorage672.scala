/*
 * Keeps a per-world mapping from long keys to runes, alongside four long-to-int side maps, and
 * saves it to and loads it from the game's read and write views. Writing groups keys into a
 * palette by rune, storing each rune's identifier and its keys as split int arrays, plus the four
 * side-map values per key. Reading rebuilds rune entries only when the stored shift equals 672.
 * The companion supplies that shift and the component key the storage is registered under.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Rune.{*, given}

import RuneShift.RuneShift

private [mica] case class RuneStorage672(
  val world : World,
  val contents : Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap1 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap2 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap3 : Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage672
  // Lookups of absent keys return EmptyRune rather than fastutil's usual default.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c : ReadView): Unit = {
    // When flag m is absent or true, the read replaces all state; when it is false, entries merge
    // into the existing maps.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // only data stored with this storage's shift is accepted
    c.method_71425("c", -1L) match {
      case RuneStorage672.shift =>
        (0L until RuneStorage672.shift)
          .map{ i => (
            i,
            c.method_71425(s"k$i", 0L),
            c.method_71424(s"v$i", 0),
            c.method_71428(s"p${c.method_71424(s"v$i", 0)}", emptyRuneKey.toString)
          )}
          .foreach{
            // An entry whose identifier text parses to null is skipped, leaving that key
            // unchanged.
            case (i, k, v, p) =>
              val t = Identifier.method_12829(p)
              Option(t).foreach(r =>
                contents(k) = byHavingRegistry[Rune].method_63535(r)
              )
          }
      case _ => ()
    }
  }

  override def writeData(c : WriteView): Unit = {
    // Inverts contents into rune to keys: for example, 5→A and 9→A give A→[5, 9]; EmptyRune is
    // dropped.
    val palette = contents
        .groupMap(_._2)(_._1)
        .-(EmptyRune)
    var i = 0
    palette.foreach{
      (k : Rune, v : scala.collection.mutable.Iterable[java.lang.Long]) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"672$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)

        val (h, l) = v.map(x => unpackLong(x)).unzip

        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        val (p1, p2) =
          v.map(x  =>
            ((heap0(x), heap1(x)),
              (heap2(x), heap3(x)))
          ).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip

        // A null side-map value is written as 0.
        c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
        i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage672.key
}

private [mica] object RuneStorage672 {
  val shift : RuneShift = 672
  given key : ComponentKey[RuneStorage672] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes672"), classOf[RuneStorage672])
}
