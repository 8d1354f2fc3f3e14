/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int maps, and
 * persists it as a component registered under a fixed key. Reading can reset all five maps, then
 * rebuilds runes from indexed entries only when the stored count matches shift. Writing groups
 * positions by rune and emits, per rune, its identifier parts, the split positions and their four
 * heap values as index-aligned arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage303(
                                         world: World,
                                         contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage303
  final override given ComponentKey[Concrete] = RuneStorage303.key
  // Missing keys yield EmptyRune instead of null, which is also why writeData drops EmptyRune from
  // the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true; when it is false, loaded entries are merged into the existing
    // contents instead of replacing them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a "c" equal to shift matches; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1L) match
      case q@ RuneStorage303.shift =>
        (0L until q).map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The identifier is looked up by the value v rather than by i, so several keys may share
          // one palette string.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { case (i, k, v, p) =>
          // A null parse result is skipped, leaving that key unset.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // one palette entry per rune, holding every position that carries it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("303" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // h and d stay index-aligned with v, as do the four x arrays below.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }

private[mica] object RuneStorage303:
  val shift: RuneShift = 303

  final given key: ComponentKey[RuneStorage303] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes303"), classOf[RuneStorage303])
