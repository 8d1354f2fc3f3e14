/*
 * Holds, for a world, a map from long positions to runes plus four long-to-int side maps, and
 * saves them through Minecraft's read and write views as a component under the companion's key.
 * writeData groups positions by rune and writes one numbered block of arrays per rune. readData
 * may first clear all five maps, then fills only contents from indexed "k"/"v"/"p" entries when
 * the stored count matches the shift.
 */
package org.quaroro.eu.pool.mica

import scala.language.implicitConversions
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.*
import net.minecraft.storage.*
import net.minecraft.world.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.*

private[mica]
object RuneStorage301 {
  final lazy given key: ComponentKey[RuneStorage301] = 
        ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes301"), classOf[RuneStorage301])
  val shift: RuneShift.RuneShift = RuneShift(301)
}

private[mica]
case class RuneStorage301(
  world: World, 
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = Long2IntOpenHashMap(), 
  override val heap1: Long2IntMap = Long2IntOpenHashMap(), 
  override val heap2: Long2IntMap = Long2IntOpenHashMap(), 
  override val heap3: Long2IntMap = Long2IntOpenHashMap())
extends AbstractRuneStorage {
  // Positions with no entry read back as EmptyRune, so writeData can drop that rune from the
  // palette without losing anything.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage301
  
  override def readData(c: ReadView): Unit = {
    import AbstractRuneStorage._
    // The "m" flag defaults to true, so a view without it replaces all five maps instead of
    // merging into them.
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val mod = c.method_71425("c", -1)
    // Only a count of exactly 301 is handled; any other value, including the -1 default, reads
    // nothing.
    mod match {
      case RuneStorage301.shift =>
        (0L until RuneStorage301.shift).map { i => 
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        }.foreach {
          case (i, k, v, p) =>
            // method_12829 returns null for an identifier it cannot parse, and Option then skips
            // that entry rather than storing a rune.
            Option(class_2960.method_12829(p)).foreach{ r => 
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    import AbstractRuneStorage._
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1)  - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) => 
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("301" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // In block i, element j of h, d and every x array describes the same position, because all
        // of them come from one traversal of v.
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v.map {x => 
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }
  
  import RuneStorage301.*
  /**
   * Gives instance code the same component key as the companion's given.
   */
  final override lazy given ComponentKey[Concrete] = RuneStorage301.key
}
