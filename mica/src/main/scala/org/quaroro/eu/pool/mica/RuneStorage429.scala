/*
 * Stores, for one world, a map from long keys to Rune values plus four long-to-int maps, and
 * serves as the component behind the companion's key. readData may first clear all five maps, then
 * loads entries only when the stored "c" value equals shift, resolving each id through the Rune
 * registry. writeData groups keys by Rune into a palette and, for each palette entry, writes the
 * id parts, the unpacked key pairs and the four heap values at those keys.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft
import minecraft.class_2960
import minecraft.class_1937
import minecraft.{class_11368, class_11372}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private [mica] case class RuneStorage429 (
  val world : class_1937,

  val contents : Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap1 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap2 : Long2IntMap = new Long2IntOpenHashMap(),
  val heap3 : Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  
  import RuneStorage429.key
  override type Concrete = RuneStorage429

  override given ComponentKey[Concrete] = key

  // Absent keys read as EmptyRune instead of null, and writeData drops EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)


  override def readData (c : class_11368) : Unit =
    // The flag defaults to true, so the maps are cleared before loading unless "m" is stored as
    // false.
    if c.method_71433("m", true) then  //reset
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()

    // A missing "c" gives -1, which falls to the no-op case and leaves the maps unchanged.
    c.method_71425("c", -1) match

      case RuneStorage429.shift =>
        for
          i <- 0L until RuneStorage429.shift
          k = c.method_71425("k"+i, 0)
          
          v = c.method_71424("v"+i, 0)
          // The id is looked up by v, so several keys can share one palette entry.
          p = c.method_71428("p"+v, emptyRuneKey.toString())
        do
          val t = class_2960.method_12829(p)
          // Null parse results are skipped, so contents(k) keeps its previous value.
          for r <- Option(t) do
            this.contents(k) = byHavingRegistry[Rune].method_63535(r)
        end for
      case _ => ()


  override def writeData(c: class_11372): Unit =
    // For example, {1->A, 2->A, 3->EmptyRune} becomes {A -> [1, 2]}.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("429"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())

      // The h, d and x arrays keep the order of v, so index j in each refers to the same key.
      val poss = v.map(unpackLong).unzip
      c.method_71473("h"+i, poss._1.toArray)
      c.method_71473("d"+i, poss._2.toArray)

      // heap values are grouped as ((heap0, heap1), (heap2, heap3)) per position
      val xs = v.map(x => (heap0(x) -> heap1(x)) -> (heap2(x) -> heap3(x))).unzip
      c.method_71473("x"+i+"0", xs._1.unzip._1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", xs._1.unzip._2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", xs._2.unzip._1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", xs._2.unzip._2.toArray.map(_.asInstanceOf[Int]))

      i = i + 1

private [mica] object RuneStorage429:
  val shift: RuneShift.RuneShift = 429

  // Registers the component under the id mica:runes429, or returns it if it already exists.
  given key : ComponentKey[RuneStorage429] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes429"), classOf[RuneStorage429])
