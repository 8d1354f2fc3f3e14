/*
 * Stores runes by packed long position, alongside four per-position int maps, and moves them
 * through the component's read and write hooks. writeData groups positions by rune and writes one
 * numbered slot per rune, holding its id parts, the unpacked position halves and four heap
 * columns. readData rebuilds runes from 32 numbered key/index/id entries, and only when the stored
 * count equals shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

/** Rune storage component keyed by packed position, with four auxiliary int maps per entry. */
private[mica] case class RuneStorage32(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage32

  // Absent positions read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    val m = c.method_71433("m", true)
    // The flag defaults to true, so data without it replaces all five maps instead of merging into
    // them.
    if m then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only a stored count of 32 is accepted
    c.method_71425("c", -1L) match
      case RuneStorage32.shift =>
        val data =
          for i <- 0L until RuneStorage32.shift
          yield
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The id is looked up by index v, not by i, so several entries can share one id; a
            // missing id falls back to the empty rune's key.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)

        data
          .foreach:
            case (i, k, v, p) =>
              // Ids that fail to parse are skipped; parsed ones overwrite any rune already at k.
              Option(class_2960.method_12829(p)).foreach: r =>
                contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune to positions, dropping EmptyRune; slot numbers i follow this
    // map's iteration order.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
      c.method_71469("32" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => (heap0(x) -> heap1(x)) -> (heap2(x) -> heap3(x))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // Keys concatenate i and the column number, so slot 1 writes x10 to x13; a position missing
      // from a heap writes that map's default return value, 0 unless changed.
      c.method_71473("x" + i + 0, x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 1, x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 2, x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 3, x31.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage32.key

private[mica] object RuneStorage32:
  val shift: RuneShift = 32
  lazy given key: ComponentKey[RuneStorage32] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes32"), classOf[RuneStorage32])
