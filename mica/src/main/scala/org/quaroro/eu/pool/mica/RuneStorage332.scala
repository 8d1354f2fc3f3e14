/*
 * Keeps a world's map from long keys to runes, plus four long-to-int maps, as a component
 * registered under mica:runes332. writeData groups keys by rune and writes each rune's identifier,
 * the split key halves and the four heap values as parallel arrays. readData may first clear all
 * five maps, then reads entries only when the stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage332(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage332

  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368) = 
    // When the "m" flag reads true, all five maps are emptied before loading.
    if c.method_71433("m", true) then 
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // A stable-identifier pattern, so any other "c" value, including the default -1, reads
    // nothing.
    c.method_71425("c", -1) match {
      case RuneStorage332.shift =>
        val palette = for (i <- 0L until RuneStorage332.shift) yield {
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        }
        for ((i, k, v, p) <- palette) do
          val id = class_2960.method_12829(p)
          // Entries whose text does not parse to an identifier are skipped and leave their key
          // unset.
          if id != null then
            contents(k) = byHavingRegistry[Rune].method_63535(id)
      case _ => ()
    }
    
  override def writeData(c: class_11372) = 
    // Inverts the map, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, and drops keys holding
    // EmptyRune.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) { 
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("332" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = (v map unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four x arrays keep the same order as h and d, so index j in each describes the same
      // key.
      val (p1, p2) = (v map (x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  final override given ComponentKey[Concrete] = RuneStorage332.key

private[mica] object RuneStorage332:
  val shift = RuneShift(332)
  given key: ComponentKey[RuneStorage332] =
    // getOrCreate hands back the key already registered under this id if there is one.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes332"), classOf[RuneStorage332])
