/*
 * Holds a per-world map from long positions to Rune values, plus four long-to-int side maps, and
 * moves them through a key-value store. readData may first clear all five maps. It then loads
 * entries only when the stored "c" value equals the shift. writeData groups positions by rune and
 * writes parallel arrays per rune, all sharing one index order.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given
import scala.language.postfixOps

import net.minecraft.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.*

private[mica] object RuneStorage694:
  given key: ComponentKey[RuneStorage694] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes694"), classOf[RuneStorage694])

  val shift: RuneShift.RuneShift = RuneShift(694)

private[mica] case class RuneStorage694(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  import RuneStorage694.key, RuneStorage694.shift
  override type Concrete = RuneStorage694

  override def readData(c: class_11368): Unit =
    // "m" defaults to true, so an absent flag also wipes all five maps; false merges into existing
    // state.
    if (c.method_71433("m", true)) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // The backquotes match against the stored shift instead of binding a new name; any other
    // value, including the default -1, loads nothing.
    c.method_71425("c", -1) match {
      case `shift` =>
        (for i <- 0L until `shift`
            k = c.method_71425(s"k${i}", 0)
            v = c.method_71424(s"v${i}", 0)
            p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        yield (i, k, v, p)) foreach {
          case (i, k, v, p) => {
            val t: class_2960 = class_2960.method_12829(p)
            // An unparseable identifier gives null, and Option skips that entry instead of storing
            // it.
            Option(t).foreach(x => contents.update(k, byHavingRegistry[Rune].method_63535(x)))
          }
        }
      case _ => ()
    }

  override def writeData(c: class_11372): Unit =
    // Inverting contents gives one palette entry per distinct rune with all of its positions; the
    // EmptyRune group is removed, so it is never written.
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2 /*value*/)(_._1 /*key*/) - EmptyRune
    var i = 0
    palette foreach { x =>
      val (k, v) = x
      val ns: class_2960 = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"${shift}${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832) // path
      // Each position is split by unpackLong into two halves, stored as parallel arrays in the
      // same order as the heap arrays.
      val (h, l) = v map (unpackLong(_)) unzip
      
      c.method_71473(s"h${i}", h.toArray)  // highs
      c.method_71473(s"d${i}", l.toArray)  // lows
      // p1 holds (heap0, heap1) and p2 holds (heap2,
      // heap3), so x0 to x3 follow heap0 to heap3 in order.
      val (p1, p2) = v map { x => {
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      } } unzip
      val (x0, x1) = p1 unzip
      val (x2, x3) = p2 unzip

      // missing heap entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }

  override given ComponentKey[Concrete] = key
