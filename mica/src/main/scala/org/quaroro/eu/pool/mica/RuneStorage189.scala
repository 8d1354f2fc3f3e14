/*
 * Stores a world's map from long keys to runes, plus four long-to-int tables, as a Cardinal
 * Components component. writeData groups keys by rune and writes each rune's namespace, path,
 * split keys and table values under a shared index. readData may first clear all five maps, then
 * loads indexed key, value and path entries only when the stored "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component._
import org.quaroro.eu.pool.mica.RuneShift._
import org.quaroro.eu.pool.mica.Duck._

import net.minecraft.class_2960
import net.minecraft.storage.ReadView, net.minecraft.storage.WriteView

import scala.collection.convert.ImplicitConversions._
import scala.language.postfixOps

private[mica] case class RuneStorage189 (
    world     : net.minecraft.world.World,
    val contents  : it.unimi.dsi.fastutil.longs.Long2ObjectMap[Rune] = mkMap(), 
    val  heap0  :   it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
    val  heap1  :   it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
    val  heap2  :   it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap,
    val  heap3  :   it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage189
  // Absent keys return EmptyRune instead of null, which is why writeData drops EmptyRune from its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData     (c: ReadView): Unit = 
    // The flag defaults to true, so a view without "m" replaces all state rather than merging into
    // it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    // Any other value, including the default -1 when "c" is missing, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage189.shift => for {
        i <- 0L until RuneStorage189.shift
        k = c.method_71425("k" + i, 0)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p"+v, emptyRuneKey.toString)
      } do
        val t = class_2960.method_12829(p)
        // A null parse result is wrapped in Option, so that entry is skipped.
        Option(t) foreach { r =>
          contents(k) = byHavingRegistry[Rune].method_63535(r)
        }
        
      case _ => ()
    }
  override def writeData    (c: WriteView): Unit =
    // For example, {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune // value to keys...
    var i = 0
    palette foreach { (k,v) =>
      val ns:class_2960 = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(RuneStorage189.shift+"" + i, ns.method_12836()) // namespace of the rune id
      c.method_71469( "p"+ i, ns.method_12832()) // write down the path to this string

      // unpackLong splits each key into a pair, stored as parallel "h" and "d" arrays.
      val (h,l) = v.map(unpackLong)  unzip
      
      c.method_71473("h"+ i, h toArray)
      c.method_71473("d"+ i, l toArray)

      val (p1, p2) =
          v.map(x=> ((heap0(x), heap1(x)), (heap2(x), heap3(x)))) unzip

      val (x0,x1) = p1 unzip;
      val (x2,x3) = p2 unzip;

      // missing entries are written as 0
      c.method_71473("x" + i + "0"  , x0.toArray map (_.asInstanceOf[Int])  )
      c.method_71473("x" + i + "1"  , x1.toArray map (_.asInstanceOf[Int])  )
      c.method_71473("x" + i + "2"  , x2.toArray map (_.asInstanceOf[Int])  )
      c.method_71473("x" + i + "3"  , x3.toArray map (_.asInstanceOf[Int])  )

      // One index ties together every field written for a single rune.
      i += 1

    }

  override final given ComponentKey[Concrete] = RuneStorage189.key
end RuneStorage189
private[mica] object RuneStorage189:
  val shift = RuneShift(189)
  lazy given key: ComponentKey[RuneStorage189] = ComponentRegistry.getOrCreate(class_2960 method_60655 ("mica", "runes189"), classOf[RuneStorage189])
