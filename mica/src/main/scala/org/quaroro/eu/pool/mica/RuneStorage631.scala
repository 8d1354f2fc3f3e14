/*
 * Holds runes keyed by long positions for a world, with four position-to-int maps alongside, and
 * moves them to and from saved component data. Writing groups positions by rune into a numbered
 * palette, while reading restores entries only when the stored "c" value equals the companion's
 * shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960 as MCIdentifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*
import org.quaroro.eu.pool.mica.Duck.*

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.*

private[mica] case class RuneStorage631 (world: World,
                                         contents: Long2ObjectMap[Rune] = mkMap (),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap,
                                         heap1: Long2IntMap = new Long2IntOpenHashMap,
                                         heap2: Long2IntMap = new Long2IntOpenHashMap,
                                         heap3: Long2IntMap = new Long2IntOpenHashMap,
                                        ) extends AbstractRuneStorage:
  // positions without an entry read back as EmptyRune
  contents.defaultReturnValue (EmptyRune)

  override def readData(c: ReadView): Unit =
    // All five maps are cleared first when the "m" flag is set, so loaded entries replace existing
    // ones rather than joining them.
    if c.method_71433 ("m", true) then
      contents.clear ()
      heap0.clear ()
      heap1.clear ()
      heap2.clear ()
      heap3.clear ()
    c.method_71425 ("c", -1L) match
    // This is a stable-identifier pattern: the loop runs only when "c" equals shift, and any other
    // value, including the -1 fallback, loads nothing.
    case RuneStorage631.shift =>
      for
        i <- 0L until RuneStorage631.shift
        k = c.method_71425 ("k" + i, 0L)
        v = c.method_71424 ("v" + i,  0)
        p = c.method_71428 ("p" + v,  emptyRuneKey.toString)
      do
        // A null identifier is skipped through Option, leaving that key unset.
        for r <- Option (MCIdentifier.method_12829 (p)) do
          contents (k) = byHavingRegistry[Rune].method_63535 (r)
    case _ => ()

  override type Concrete = RuneStorage631
  final override given ComponentKey[Concrete] = RuneStorage631.key

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune-to-positions, so {1→A, 2→A, 3→B} gives A→[1,2] and B→[3];
    // EmptyRune is dropped so empty cells are not written.
    val palette = contents.groupMap (_._2) (_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = byHavingRegistry[Rune].registryFor.method_10221 (k)
        c.method_71469 ("631" + i, ns.method_12836)
        c.method_71469 (s"p$i", ns.method_12832)
        // Each position is split by unpackLong into two parts, written as parallel arrays.
        val (h, l) = v.map (unpackLong).unzip
        c.method_71473 (s"h$i", h.toArray)
        c.method_71473 (s"d$i", l.toArray)
        val (p1, p2) =
          v.map (k => (heap0 (k), heap1 (k)) ->
                      (heap2 (k), heap3 (k))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Heap values keep the positions' order, and null lookups are written as 0.
        c.method_71473 (s"x${i}0", x0.toArray.map (x => if x == null then 0 else x.intValue))
        c.method_71473 (s"x${i}1", x1.toArray.map (x => if x == null then 0 else x.intValue))
        c.method_71473 (s"x${i}2", x2.toArray.map (x => if x == null then 0 else x.intValue))
        c.method_71473 (s"x${i}3", x3.toArray.map (x => if x == null then 0 else x.intValue))
        i += 1

private[mica] object RuneStorage631:
  val shift: RuneShift.RuneShift = RuneShift (631)
  final given key: ComponentKey [RuneStorage631] =
    ComponentRegistry.getOrCreate (MCIdentifier.method_60655 ("mica", "runes631"),
                                   classOf [RuneStorage631])
