/*
 * Keeps a per-world map from long position keys to runes, plus four long-to-int maps of extra
 * values per key, and moves them to and from saved data. readData may clear everything first, then
 * reads entries only when the stored version equals RuneStorage287.shift. writeData groups
 * positions by rune and writes each rune's id, its split keys and the four heap values per key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage287(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage287
  // Lookups of absent keys yield EmptyRune, which writeData drops from its palette.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage287.key

  override def readData(c: class_11368): Unit = {
    // Clearing first makes a read replace the held state instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing version reads as -1, and only 287 has a case, so any other value reads
    // nothing.
    val version = c.method_71425("c", -1L)

    version match {
      // The same shift value is both the accepted version and the number of entries read.
      case RuneStorage287.shift => {
        (0L until RuneStorage287.shift)
          .map(i => {
            val k = c.method_71425(s"k${i}", 0L)
            val v = c.method_71424(s"v${i}", 0)
            // The name is looked up by the palette index v, not by i: entry 3 with v3 = 2 reads
            // p2.
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
            (i,k,v,p)
          }).foreach{case (i,k,v,p) => Option(class_2960.method_12829(p)).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))}
      }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, {1->A, 5->A, 9->EmptyRune} becomes {A->[1, 5]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // one palette entry per rune: its id, its unpacked positions and the four heap values per position
    for {
      (k,v) <- palette
    } {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"287${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Every array follows the order of v, so index j in the h, d and x arrays describes the same
      // position.
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage287 {
  val shift: RuneShift.RuneShift = RuneShift(287)
  final given key: ComponentKey[RuneStorage287] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes287"), classOf[RuneStorage287])
}
