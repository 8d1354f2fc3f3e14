/*
 * Holds a per-world map from packed long positions to runes, plus four long-to-int maps keyed by
 * the same positions, and moves them through the component read and write views. writeData writes
 * one numbered block of arrays per rune type. readData can clear all five maps, then restores
 * entries only when the stored "c" value matches the shift constant.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.Duck.mkMap

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage452(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0   : Long2IntMap = new Long2IntOpenHashMap,
  heap1   : Long2IntMap = new Long2IntOpenHashMap,
  heap2   : Long2IntMap = new Long2IntOpenHashMap,
  heap3   : Long2IntMap = new Long2IntOpenHashMap,
  ) extends AbstractRuneStorage {
  // Absent positions read back as EmptyRune rather than null, which is why writeData can drop
  // EmptyRune from the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // "m" defaults to true, so a plain read replaces all state; a stored false merges entries over
    // the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing "c" reads as -1; any non-matching value leaves contents untouched.
    c.method_71425("c", -1) match {
      case RuneStorage452.shift =>
        (for (i <- 0L until RuneStorage452.shift) yield {
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }) foreach { case (_, k, _, p) =>
          // Option turns a null parse result into None, so that entry is skipped.
          Option(class_2960.method_12829(p)) foreach { r =>
            contents.update(k, byHavingRegistry[Rune] method_63535 r)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // one palette entry per rune type, holding the packed positions it occupies
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    def registry = byHavingRegistry[Rune]
    var i = 0
    // Block numbers i follow the palette map's iteration order, not any rune order.
    palette.foreach { case (k, v) =>
      val ns = registryFor(registry) method_10221 k

      c.method_71469("452" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // Index j of the "h", "d" and four "x" arrays in one block all describe the same position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(p => ((heap0(p), heap1(p)), (heap2(p), heap3(p)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }

  override type Concrete = RuneStorage452

  override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage452.key
}

private[mica] object RuneStorage452 {
  val shift = RuneShift(452)

  /**
   * Lazy, so the component is created on first use of the key.
   */
  lazy given key: ComponentKey[RuneStorage452] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes452"), classOf[RuneStorage452])
}
