/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int maps, and moves them
 * through read and write views. Reading may clear every map, then loads 149 indexed key/rune
 * entries when the stored count equals 149. Writing groups keys by rune and emits one indexed
 * block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import RuneShift.RuneShift

private[mica] object RuneStorage149 {
  import RuneShift.*
  val shift: RuneShift = 149
  final given key: ComponentKey[RuneStorage149] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes149"), classOf[RuneStorage149])
}

private[mica] case class RuneStorage149(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  import Rune.given
  override type Concrete = RuneStorage149
  final override given ComponentKey[Concrete] = RuneStorage149.key
  
  // Absent keys read as EmptyRune, and writeData leaves that rune out of its palette.
  contents.defaultReturnValue(EmptyRune)
  
  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without "m" replaces the current state instead of
    // merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" gives -1, which matches nothing, so no entries are loaded.
    c.method_71425("c", -1L) match
      case RuneStorage149.shift =>
        (0L until RuneStorage149.shift).map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The identifier is looked up by the value v, not by i, so entries sharing a v share one
          // string.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { case (_, k, _, p) =>
          // A null parse result becomes None, so that entry is skipped.
          Option(class_2960.method_12829(p)).foreach: r =>
            contents(k) = summon[class_2385[Rune]].method_63535(r)
        }
      case _ => ()
  }
  
  override def writeData(c: WriteView): Unit = {
    // Example: keys 1 and 5 both holding rune A become A -> [1, 5], one palette entry.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("149" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray[Int])
      c.method_71473("d" + i, l.toArray[Int])
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // absent entries come back as null and are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x eq null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x eq null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x eq null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x eq null) 0 else x.intValue))
      // Blocks are numbered 0 to n-1 in palette iteration order.
      i += 1
  }
}
