/*
 * Keeps Rune entries and four int maps, all keyed by packed long positions, for a world and moves
 * them through component read and write views. writeData saves one indexed block per distinct
 * rune, and readData restores runes from indexed keys only when the stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs._
import net.minecraft.storage._
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component._

import scala.collection.convert.ImplicitConversions._

private[mica] case class
RuneStorage330
(
  world    : net.minecraft.world.World
, contents : Long2ObjectMap[Rune] = Duck.mkMap() // Rune entry content for each tile, if any
, heap0    : Long2IntMap = new Long2IntOpenHashMap // per-position value, saved under x<i>0
, heap1    : Long2IntMap = new Long2IntOpenHashMap // per-position value, saved under x<i>1
, heap2    : Long2IntMap = new Long2IntOpenHashMap // per-position value, saved under x<i>2
, heap3    : Long2IntMap = new Long2IntOpenHashMap // per-position value, saved under x<i>3
) extends AbstractRuneStorage {
  import RuneStorage330.{key, shift}
  import RuneShift._

  override type Concrete = RuneStorage330

  final override given ComponentKey[Concrete] = key

  // Positions with no entry read as EmptyRune instead of null, and writeData drops the EmptyRune
  // group so such positions are not saved.
  this.contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // When this read yields true, all five maps are emptied before loading, so loaded entries
    // replace the old ones instead of merging with them.
    if(c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    c.method_71425("c", -1L) match {
      case u if u == shift =>
        for {
          // The k and v keys are read for every index below shift, but the rune name key is chosen
          // by the value v, not by i.
          i <- 0L.until(shift)
          k =  c.method_71425(s"k${i}", 0L)
          v =  c.method_71424(s"v${i}", 0)
          p =  c.method_71428(s"p${v}", emptyRuneKey.toString)
        } {
          val t = Identifier.method_12829(p)
          // ignore entries whose key isn't a valid identifier
          Option(t).foreach(r => contents.update(k, byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Turns contents into rune-to-positions groups: positions 5 and 9 on rune A and position 7 on
    // rune B give two groups, with A holding two positions.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469(s"${shift}${i.toString}", ns.method_12836())
      c.method_71469(s"p${i.toString}", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i.toString}", h.toArray)
      c.method_71473(s"d${i.toString}", l.toArray)
      // Slot j in the h, d and x arrays describes the same position, because every array is mapped
      // from v in one pass.
      val (p1, p2) = v.map(k => (heap0(k), heap1(k)) -> (heap2(k), heap3(k))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i.toString}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i.toString}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i.toString}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i.toString}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      i = i + 1
    }
  }
}

private[mica] object RuneStorage330 {
  val shift = RuneShift(330)

  final given key: ComponentKey[RuneStorage330] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes330"), classOf[RuneStorage330])

}
