/*
 * Loads and saves a per-world map from long keys to runes, plus four long-to-int side maps, as a
 * CCA component registered under "runes459". readData can clear every map, then fills runes only
 * when the stored "c" value matches the shift. writeData groups keys by rune and writes one
 * numbered block of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.*
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
private[mica] case class RuneStorage459(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage459
  override def readData(c: class_11368): Unit = {
    // Clearing happens when "m" is true or absent. When it is false, loaded entries merge into the
    // current maps.
    if(c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // A missing "c" reads as -1L. Any value other than the shift loads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage459.shift =>
        // Entry i reads key k and int v, then a rune id stored under "p$v", which is indexed by v
        // rather than i. A missing id falls back to emptyRuneKey.
        val rd = for( i <- 0L until RuneStorage459.shift
                              ; k  = c.method_71425(s"k$i", 0L)
                              ; v  = c.method_71424(s"v$i", 0)
                              ; p  = c.method_71428(s"p$v", emptyRuneKey.toString)
        ) yield (i, k, v, p)
        for((i, k, v, p) <- rd) {
          val r = class_2960.method_12829(p)
          // Ids that fail to parse come back as null, and that entry is skipped.
          if(r != null) {
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: class_11372): Unit = {
    // If contents is 5→A, 9→A, 7→EmptyRune, the palette is A→[5, 9]. Empty entries are never
    // written.
    val palette = contents.groupMap{ _._2 }{ _._1 } - EmptyRune
    var i = 0
    for {
      (k, v) <- palette
    } {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"459$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Position j in the h, d and x arrays always refers to the same key of v.
      val (h, l) = v.map{ unpackLong(_) }.unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        v.map{ x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // missing entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage459.key
}

private[mica] object RuneStorage459 {
  val shift: RuneShift = RuneShift(459)
  /**
   * The single component key, shared through the instance's given.
   */
  final lazy given key: ComponentKey[RuneStorage459] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes459"), classOf[RuneStorage459])
}
