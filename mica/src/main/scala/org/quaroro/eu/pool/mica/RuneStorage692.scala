/*
 * Holds a world's long-keyed Rune map and four long-to-int heap maps, and moves them through read
 * and write views as a component. writeData groups keys by rune and writes arrays for each rune.
 * readData may clear every map first, and loads entries only when "c" holds shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage692(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  import RuneStorage692.{*, given}

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage692

  final override given ComponentKey[Concrete] = key

  override def readData(c: ReadView): Unit =
    // Because the default is true, a missing "m" entry also clears all five maps.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    c.method_71425("c", -1L) match
      case RuneStorage692.shift =>
        (0L until RuneStorage692.shift).map { i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The name is looked up by v, not i; when it is missing, the empty rune's identifier is
          // used.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)
        } foreach { case (i @ _, k, v @ _, p) =>
          val t = class_2960.method_12829(p)
          // A name that fails to parse gives null, so that entry is skipped; the heap maps are not
          // refilled here.
          Option(t) foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      // Any other value, including the -1 default, leaves the maps unchanged.
      case _ => ()

  override def writeData(c: WriteView): Unit =
    val palette =
      // Example: keys 1 and 5 holding rune A and key 2 holding EmptyRune give one entry, A -> {1,
      // 5}.
      contents.groupMap((k, v) => v)((k, v) => k) - EmptyRune
    var i = 0
    palette foreach { (k, v) =>
      import byHavingRegistry as reg
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"692${i}", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        // The heap values follow the same key order as the unpacked halves, so index j matches
        // across all six arrays.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Heap values come back boxed; a missing one is stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }

private[mica] object RuneStorage692:
  val shift: RuneShift.RuneShift = 692

  given key: ComponentKey[RuneStorage692] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes692"),
      classOf[RuneStorage692]
    )
