/*
 * Saves and loads, for each world, a map from long position keys to runes, plus four long-to-int
 * side tables. Reading may first clear every map, then loads entries only when the stored "c"
 * value equals the shift 526, looking each rune up by its registry identifier. Writing groups
 * positions by rune and writes one numbered block per rune: its identifier split into namespace
 * and path, the unpacked positions, and those positions' side-table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._

import net.minecraft.world.World
import net.minecraft.storage._
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component._

import RuneShift._

private[mica] object RuneStorage526 :
  val shift: RuneShift = 526
  given key: ComponentKey[RuneStorage526] = 
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes526"), classOf[RuneStorage526])

private[mica] case class RuneStorage526
( world: World
, contents: it.unimi.dsi.fastutil.longs.Long2ObjectMap[Rune] = Duck.mkMap()
, heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap()
, heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap()
, heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap()
, heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Absent positions read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage526
  override given ComponentKey[Concrete] = RuneStorage526.key

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so the maps are cleared unless the data explicitly sets it
    // false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // only data stored with this storage's shift is accepted
    c.method_71425("c", -1) match
      case RuneStorage526.shift => 
        for
          // Exactly 526 indices are read whatever was stored, and missing k or v fields fall back
          // to 0.
          i <- (0L until RuneStorage526.shift)
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // A null parse result yields None, so that entry is skipped.
          r <- Option(Identifier.method_12829(p))
        do
          contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    end match
  end readData
  override def writeData(c: WriteView): Unit =
    // rune -> positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"526$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      
      val (h, l) = v
        .map(x => unpackLong(x))
        .unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Values are gathered in v's order, so index j of each x array matches index j of the h and
      // d arrays.
      val (p1, p2) = v
        .map(x =>
          ((heap0(x), heap1(x)),
          (heap2(x), heap3(x)))
        )
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null side-table values are written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x eq null then 0 else x: Int))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x eq null then 0 else x: Int))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x eq null then 0 else x: Int))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x eq null then 0 else x: Int))
      i += 1
    }
  end writeData
// vim:et
