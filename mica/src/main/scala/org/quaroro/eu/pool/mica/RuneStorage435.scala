//! Facilities for attaching maps of blocks to runes

package org.quaroro.eu.pool.mica

import Duck.mkMap

import net.minecraft.class_2960
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

/**
 * Keeps, per world, a map from long keys to runes plus four long-to-int side tables, registered as
 * a component under "mica"/"runes435". readData optionally clears all five maps, then loads
 * entries only when the stored count matches the shift value. writeData groups keys by rune and
 * saves, per rune, its identifier, the split keys and the four side-table values.
 */
private[mica] object RuneStorage435 {
  import RuneShift.RuneShift

  val shift: RuneShift = RuneShift(435)

  final lazy given key: ComponentKey[RuneStorage435] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes435"),
      classOf[RuneStorage435]
    )
}
private[mica] case class RuneStorage435(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  import RuneStorage435.*

  // Missing keys read back as EmptyRune instead of null, which is also why writeData drops the
  // EmptyRune group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage435

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data without "m" still replaces the current contents rather
    // than merging into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val n = c.method_71425("c", -1L)
    // Any count other than the shift value, including the -1 default for absent data, loads
    // nothing.
    n match {
      case RuneStorage435.shift =>
        (0L until RuneStorage435.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          }
          .foreach { (i, k, _, p) =>
            val r = class_2960.method_12829(p)
            // An identifier that fails to parse yields null and is skipped, leaving that key
            // unset.
            Option(r).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // 1. group by runes -> runemap
    // 2. flip map
    // 3. expand longs
    // 4. save
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // ~> Map[Rune, Iterable[Long]]
    var i = 0;
    // The counter i numbers runes in palette iteration order; a rune with three keys at i = 0 gets
    // three-element arrays under "h0", "d0" and "x00" to "x03".
    palette.foreach( (k,v) => {
      val ns = registryFor.method_10221(k)
      c.method_71469("435" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Each array follows v's order, so index j in every array belongs to the same key.
      val (p1, p2) = v
        .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })
  }

  final override given ComponentKey[Concrete] = RuneStorage435.key
}
