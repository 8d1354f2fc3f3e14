/*
 * Holds runes keyed by packed long keys, with four long-to-int side tables, and moves them to and
 * from saved views through a component key registered under "mica"/"runes282". Reading can wipe
 * all maps first and loads entries only when the stored count equals the shift constant. Writing
 * groups keys by rune into numbered slots, one for each distinct non-empty rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] object RuneStorage282:
  val shift: RuneShift.RuneShift = RuneShift(282)

  given key: ComponentKey[RuneStorage282] = ComponentRegistry getOrCreate (
    Identifier method_60655 ("mica", "runes282"),
    classOf[RuneStorage282]
  )
end RuneStorage282

private[mica] case class RuneStorage282(
    world:    World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0:    Long2IntMap          = new Long2IntOpenHashMap,
    heap1:    Long2IntMap          = new Long2IntOpenHashMap,
    heap2:    Long2IntMap          = new Long2IntOpenHashMap,
    heap3:    Long2IntMap          = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  import Rune.{*, given}
  import RuneShift.*

  override type Concrete = RuneStorage282

  // Lookups of absent keys yield EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  final override given ComponentKey[Concrete] = RuneStorage282.key

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so a view without it clears all five maps before loading,
    // while false loads on top of the existing data.
    if (c method_71433 ("m", true)) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    val count = c method_71425 ("c", -1L)

    count match
      // Entries load only when the count read from "c" (default -1) equals the shift. Each index i
      // gives a key "k"+i and a palette index v whose "p"+v string names the rune, and a null
      // parse result is skipped.
      case RuneStorage282.shift =>
        for (
          i <- 0L until RuneStorage282.shift;
          k =  c method_71425 ("k" + i, 0L);
          v =  c method_71424 ("v" + i, 0);
          p =  c method_71428 ("p" + v, emptyRuneKey.toString)
        ) Option(Identifier method_12829 p) foreach { r => contents(k) = byHavingRegistry[Rune] method_63535 r }
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys. For example, {5->A, 9->A, 7->EmptyRune} becomes
    // {A->[5,9]}, written as slot 0.
    val palette = contents.groupMap { _._2 } { _._1 } - EmptyRune
    var i = 0

    palette foreach { (k, v) =>
      val ns = byHavingRegistry[Rune] method_10221 k

      // Slot i stores the two parts of the rune's identifier under "282"+i and "p"+i.
      c.method_71469 ("282" + i, ns.method_12836)
      c.method_71469 ("p" + i, ns.method_12832)

      // unpackLong splits each key into two parts, stored as parallel arrays "h"+i and "d"+i in
      // key order.
      val (h, l) = (v map { unpackLong }).unzip

      c.method_71473 ("h" + i, h.toArray)
      c.method_71473 ("d" + i, l.toArray)

      // Heap values are read per key in that same order. A key absent from a heap gives that map's
      // default return value, which is 0 unless changed.
      val (p1, p2)     = (v map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }).unzip
      val (x0, x1)     = p1.unzip
      val (x2, x3)     = p2.unzip

      c.method_71473 ("x" + i + "0", x0.toArray map { case null => 0; case t => t * 1 })
      c.method_71473 ("x" + i + "1", x1.toArray map { case null => 0; case t => t * 1 })
      c.method_71473 ("x" + i + "2", x2.toArray map { case null => 0; case t => t * 1 })
      c.method_71473 ("x" + i + "3", x3.toArray map { case null => 0; case t => t * 1 })
      i += 1
    }
  end writeData
end RuneStorage282
