/*
 * Keeps a world-attached component that maps long position keys to runes, plus four long-to-int
 * maps keyed the same way, and saves and loads it through view objects. writeData groups keys by
 * rune and writes, per rune index, the rune's identifier, the split keys and the four map values
 * in key order. readData may clear all five maps, then rebuilds rune entries only when the stored
 * count matches shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage305(world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent keys return EmptyRune instead of null, which is why writeData drops EmptyRune as the
  // "no rune" value.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage305
  final override given ComponentKey[Concrete] = RuneStorage305.key
  
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without "m" replaces the maps rather than merging into
    // them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored count of exactly 305 is read; any other count, including the -1 default when
    // "c" is absent, falls to the default case and reads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage305.shift => 0L until RuneStorage305.shift map { i =>
        val k: Long = c.method_71425("k" + i, 0)
        val v: Int = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString)
        (i, k, v, p)
      } foreach {
        case (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // An unparsable identifier gives null, and that key is left unset.
          Option(t) foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // For the first rune, i is 0, so it writes "3050", "p0", "h0", "d0" and "x00" to "x03".
    var i = 0
    palette foreach { (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("305" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      {
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
      }
      {
        // For keys a and b, "x" + i + "0" gets [heap0(a), heap0(b)], so array positions line up
        // with "h" and "d".
        val (p1, p2) = (v map { k =>
          (heap0(k), heap1(k)) -> (heap2(k), heap3(k))
        }).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        def orZero(x: Integer): Int = if (x == null) 0 else x
        c.method_71473("x" + i + "0", x0.toArray.map(orZero(_)))
        c.method_71473("x" + i + "1", x1.toArray.map(orZero(_)))
        c.method_71473("x" + i + "2", x2.toArray.map(orZero(_)))
        c.method_71473("x" + i + "3", x3.toArray.map(orZero(_)))
      }
      i += 1
    }
  }
}

private[mica] object RuneStorage305 {
  val shift: RuneShift = 305
  given key: ComponentKey[RuneStorage305] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes305"),
    classOf[RuneStorage305]
  )
}
