/*
 * Keeps runes for one world, keyed by packed long positions, along with four int maps of
 * per-position values, as a component tied to its type by the key below. Reading can first clear
 * all state, then loads entries only when the stored "c" value equals the 311 shift. Writing
 * groups positions by rune, drops the empty rune, and stores each rune's identifier, unpacked
 * positions and four int values under keys that share one counter suffix.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import Duck.mkMap

private[mica] case class RuneStorage311(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage311

  // Positions without an entry read back as the empty rune
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage311.key

  override def readData(c: class_11368): Unit =
    // The maps are cleared only when flag "m" reads true; otherwise loaded entries merge into the
    // existing ones.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Only the 311 layout is accepted
    c.method_71425("c", -1l) match
      case RuneStorage311.shift =>
        (for
          index <- 0l until RuneStorage311.shift
          k = c.method_71425(s"k$index", 0)
          v = c.method_71424(s"v$index", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (index, k, v, p)).foreach: (_, k, _, p) =>
          // An identifier that fails to parse comes back as null and is skipped, so that position
          // keeps reading as the empty rune.
          class_2960.method_12829(p) match
            case null => ()
            case r => contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Each rune with the positions that hold it
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    // This is the suffix shared by every key of one palette entry, so the third rune written gets
    // suffix 2.
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"311$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)

        // h and d keep the order of v, so index j in these arrays and in x0 to x3 describes the
        // same position.
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        val (x0, x1, x2, x3) =
          (for
            x <- v
          yield
            (heap0(x), heap1(x)) -> (heap2(x), heap3(x))
          ).unzip match
            case (p1, p2) =>
              val (x0, x1) = p1.unzip
              val (x2, x3) = p2.unzip
              (x0, x1, x2, x3)

        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

private[mica] object RuneStorage311:
  import RuneShift.RuneShift
  /**
   * 311 is both the layout tag that readData accepts and the number of indices it reads, 0 through
   * 310.
   */
  val shift: RuneShift = RuneShift(311)
  final given key: ComponentKey[RuneStorage311] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes311"),
      classOf[RuneStorage311]
    )
