/*
 * Keeps a map from packed long keys to runes, plus four long-to-int side maps, and moves them to
 * and from a keyed data store. readData may first clear every map, then loads entries only when
 * the stored "c" value equals the shift 761. writeData groups positions by rune and writes each
 * group under an index that counts up from zero.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage761 (
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage761

  override def readData(c: class_11368): Unit = {
    // Clearing runs before loading, so loaded entries replace existing ones rather than merging
    // with them.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other "c" value, including the -1 fallback, loads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage761.shift =>
        for
          i <- 0L.until(RuneStorage761.shift)
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // Each entry's id string falls back to the empty rune key's text.
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        do
          val t: class_2960 = class_2960.method_12829(p)
          // A null parse result is skipped, so that key stays unset.
          Option(t).foreach(r => {
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          })
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i gives each palette group one suffix that all of its keys share.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("761" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each position into two parts, stored as the parallel "h" and "d" arrays.
      val (h, l) = v.map({ unpackLong(_) }).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Each position's four side-map values become four arrays in the same order as the
      // positions.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map({ case null => 0 case x => x }))
      c.method_71473("x" + i + "1", x1.toArray.map({ case null => 0 case x => x }))
      c.method_71473("x" + i + "2", x2.toArray.map({ case null => 0 case x => x }))
      c.method_71473("x" + i + "3", x3.toArray.map({ case null => 0 case x => x }))
      i = i + 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage761.key

}

private[mica] object RuneStorage761 {
  val shift: RuneShift = 761

  given key: ComponentKey[RuneStorage761] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes761"), classOf[RuneStorage761])
}
