/*
 * Keeps a map from long keys to Rune entries plus four int maps on the same keys, and moves them
 * through ReadView and WriteView. readData may first clear all five maps, then loads entries only
 * when the stored "c" value equals shift. writeData groups keys by rune and writes, for each rune,
 * its identifier, its split keys and the four heap values in matching order. The companion object
 * supplies shift and the component key.
 */
package org.quaroro.eu.pool.mica

import RuneShift.*
import Duck.mkMap
import AAA_Macros.*

import net.minecraft.world.*
import net.minecraft.storage.*
import net.minecraft.registry.*
import net.minecraft.util.Identifier

import org.ladysnake.cca.api.v3.component.*

import it.unimi.dsi.fastutil.longs.*

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage621(world: World
  ,contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
  ) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune instead of null, so lookups never return null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage621
  override given ComponentKey[Concrete] = RuneStorage621.key

  override def readData(c: ReadView): Unit = {
    if( c.method_71433("m" , true) ) { 
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1L) : @annotation.switch) match {
      case RuneStorage621.shift =>
        // With shift 621 this reads slots 0 to 620; each slot's "v" value picks the "p" entry that
        // names its rune, so slots with equal "v" share a rune.
        val vals = (0L until RuneStorage621.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i,k,v,p)
        })
        vals.foreach{(_,k,_,p) =>
          // A "p" string that parses to null is skipped, leaving that key's entry unchanged.
          Option( Identifier.method_12829(p) ).foreach(r =>
            contents.update(k, summon[MutableRegistry[Rune]].method_63535(r)))
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Each rune maps to all keys holding it; its iteration order sets the index i used in every
    // key name written below.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    palette.foreach((k,v) => {
      val ns = registryFor[Rune].method_10221(k) 
      c.method_71469("621" + i , ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h,l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are taken in the same order as v, so position j in every array describes the
      // same key.
      val (p1,p2) = v.map(x => ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0",x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1",x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2",x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3",x3.toArray.map(x => if (x == null) 0 else x.intValue))
          
      i += 1
    })
  }

private[mica] object RuneStorage621:
  val shift: RuneShift = 621
  given key: ComponentKey[RuneStorage621] =
    // The key is registered under the identifier "mica:runes621".
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica","runes621"), classOf[RuneStorage621])
