/*
 * Holds a world's runes as a map from long positions to Rune, with four int maps keyed by the same
 * positions, and moves them to and from save views. Reading clears all five maps when the "m"
 * check passes, then loads only if the stored "c" value matches the 588 shift, resolving each
 * entry's id through the rune registry. Writing groups positions by rune, drops EmptyRune, and
 * stores each rune's id plus position and heap arrays under one shared index suffix.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2960
import net.minecraft.storage._
import net.minecraft.registry._
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component._

private[mica] case class RuneStorage588(
  world: World,
  contents: Long2ObjectMap[Rune]  = Duck.mkMap(),
  heap0: Long2IntMap              = Long2IntOpenHashMap(),
  heap1: Long2IntMap              = Long2IntOpenHashMap(),
  heap2: Long2IntMap              = Long2IntOpenHashMap(),
  heap3: Long2IntMap              = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage588

  // Positions with no entry read back as EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  final override given ComponentKey[Concrete] = RuneStorage588.key

  override def readData(c: ReadView): Unit = {
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any "c" other than 588, including the -1 used when absent, falls to the default case and
    // reads nothing.
    c.method_71425("c", -1l) match {
    case RuneStorage588.shift =>
      for {
        i <- 0l until RuneStorage588.shift
        k = c.method_71425(s"k$i", 0l)
        v = c.method_71424(s"v$i", 0)
        // The id is looked up by the value index v, so several positions can share one "p" entry;
        // a missing id falls back to the empty rune's key.
        p = c.method_71428(s"p$v", emptyRuneKey.toString)
      } {
        val t = class_2960.method_12829(p)
        // Option skips the entry when parsing the id string yields null.
        Option(t)
          .foreach { p =>
            contents(k) = summon[Registry[Rune]].method_63535(p)
          }
      }
    case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty slots left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Palette entries are numbered in the map's iteration order, and that number suffixes every
    // key written for one rune.
    var i = 0

    for {
      Tuple2(k, v) <- palette
    } {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("588" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // Each position is split by unpackLong; the h, d and four x arrays keep the same order, so
      // index j in each refers to one position.
      val (h, d) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, d.toArray)

      val (p1, p2) = v.map { x => (
        (heap0(x), heap1(x)),
        (heap2(x), heap3(x)),
      ) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }

private[mica] object RuneStorage588:
  val shift: RuneShift.RuneShift = RuneShift(588)

  final given key: ComponentKey[RuneStorage588] =
    val k = class_2960.method_60655("mica", "runes588")
    ComponentRegistry.getOrCreate(k, classOf[RuneStorage588])
