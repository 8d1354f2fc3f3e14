/*
 * Keeps a rune for each long position, plus four int maps keyed by position, and moves them to and
 * from saved views. readData can clear every map, then fills contents only when the value under
 * "c" equals the shift. writeData groups positions by rune and writes one numbered block of
 * parallel arrays for each non-empty rune. The companion object supplies the shift and the
 * component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

/**
 * Rune storage component for a rune shift of 58.
 */
private[mica] case class RuneStorage58(val world: World,
                                       val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                       // per-position int data, saved next to the palette as "x<i>0" .. "x<i>3"
                                       val heap0: Long2IntMap = Long2IntOpenHashMap(),
                                       val heap1: Long2IntMap = Long2IntOpenHashMap(),
                                       val heap2: Long2IntMap = Long2IntOpenHashMap(),
                                       val heap3: Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage:

  // Lookups of positions that are not stored return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage58

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so a view without it replaces the contents of all five maps
    // instead of merging into them.
    val clear = c.method_71433("m", true)
    if clear then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val n: Long = c.method_71425("c", -1L)
    // only data stored for shift 58 is accepted
    n match
      case RuneStorage58.shift =>
        (0L until RuneStorage58.shift)
          .map(i => {
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The path key is indexed by the stored value v, not by i. When that key is missing,
            // the empty rune's identifier is used.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          })
          .foreach((i, k, v, p) => {
            val t = class_2960.method_12829(p)
            // A null parse result is dropped by Option, so that entry leaves contents unchanged.
            Option(t).foreach(r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
            )
          })
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by the rune they hold
    val j = contents.groupMap(_._2)(_._1)
    val palette = j - EmptyRune
    // i numbers the blocks in the palette's iteration order, so every key ending in i describes
    // one rune.
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c . method_71469("58" + i, ns.method_12836())
      c . method_71469("p"  + i, ns.method_12832())
      // Entry n of each h, d and x array belongs to the nth position in v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }

  final override lazy given ComponentKey[Concrete] = RuneStorage58.key

private[mica] object RuneStorage58:
  val shift: RuneShift.RuneShift = RuneShift(58)
  lazy given key: ComponentKey[RuneStorage58] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes58"), classOf[RuneStorage58])
