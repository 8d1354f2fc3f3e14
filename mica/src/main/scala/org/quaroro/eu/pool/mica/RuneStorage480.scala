/*
 * Holds, for one world, a map from long keys to runes plus four long-to-int side maps, and moves
 * them to and from a component view. readData may clear everything, then rebuilds contents from
 * indexed entries only when the stored count equals shift (480). writeData groups keys by rune
 * into a palette and writes each rune's identifier, split keys and side-map values under
 * index-suffixed names.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage480 {
  import RuneShift.*

  val shift: RuneShift = 480

  given key: ComponentKey[RuneStorage480] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes480"),
                                  classOf[RuneStorage480])
}

import RuneStorage480.{key, shift}

private[mica] case class RuneStorage480(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune, and writeData drops EmptyRune from its palette, so empty
  // slots are never written out.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage480

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without it starts from empty maps; when false, read
    // entries are laid over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    // Any stored count other than shift, including the missing default of -1, reads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage480.shift =>
        (0L until shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The identifier is looked up by the entry's palette index v, not by i; a missing one
          // falls back to the empty rune key.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (_, k, _, p) =>
          // A null parse result skips that entry.
          Option(Identifier.method_12829(p)).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    end match
  end readData

  override def writeData(c: WriteView): Unit =
    // Example: {5→A, 9→A, 7→B, 3→EmptyRune} gives {A→[5,9], B→[7]}; i then numbers the runes in
    // iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"480$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // The four side-map arrays line up with h and d position by position.
      val (p1, p2) = v.map: x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing boxed values are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    end for
  end writeData

  override given ComponentKey[Concrete] = key
end RuneStorage480
