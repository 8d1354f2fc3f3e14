/*
 * Keeps a rune for each packed long position in contents, with four int maps (heap0 to heap3) that
 * writeData looks up by the same long keys, and saves and loads them through the component key
 * registered under mica and runes425. readData may first clear all five maps, then loads indexed
 * entries only when the stored "c" value matches shift. writeData groups positions by rune and
 * writes one set of parallel arrays for each rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage425(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage425
  // Missing positions read as EmptyRune instead of null, so lookups need no null check.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368): Unit =
    // When this flag reads true (true is also its default argument), all five maps are emptied
    // before any entries are loaded.
    val ml = c.method_71433("m", true)
    if ml then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" reads as -1, which falls to the default case, so nothing is loaded.
    val cap = c.method_71425("c", -1L)
    // only data written with this storage's capacity is accepted
    cap match
      case RuneStorage425.shift =>
        (0L until RuneStorage425.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        }).foreach((i, k, v, p) => {
            val t = class_2960.method_12829(p)
            // Option drops a null parse result, so that entry leaves contents unchanged.
            Option(t).foreach(r => {
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            })
          }
        )
      case _ => ()
      
  override def writeData(c:class_11372): Unit =
    // rune -> every packed position holding it, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers the runes so every key written for one rune shares the same suffix.
    var i = 0
    palette.foreach((k,v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("425" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      
      val (p1,p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473("x" + i +"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i +"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i +"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i +"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    )

  override given ComponentKey[Concrete] = RuneStorage425.key

private[mica] object RuneStorage425:
  val shift: RuneShift = RuneShift(425)
  given key: ComponentKey[RuneStorage425] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes425"), classOf[RuneStorage425])
