/*
 * Keeps, for one world, a map from long positions to Rune values plus four parallel int maps keyed
 * by the same positions, and moves that state through Minecraft's ReadView and WriteView.
 * writeData groups positions by rune and skips EmptyRune. For each rune it stores the rune's
 * identifier as namespace and path, each position split into two ints, and the four heap values
 * for each position. readData loads entries only when the stored count equals shift. The companion
 * registers the component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import Duck._

private[mica] case class RuneStorage708(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Positions with no entry read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage708

  import RuneStorage708.shift
  import shift._

  override def readData(c: ReadView): Unit = {
    // Clearing all five maps first makes the read replace the current state instead of merging
    // into it.
    if (c.method_71433("m", true)) {
      contents.clear()

      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing count reads as -1; any value other than shift falls to the no-op case below.
    val sz = c.method_71425("c", -1L)

    sz match {
      case `shift` =>
        val pack = (0L until shift).map { i =>
          val k = c.method_71425(s"k${i.toString}", 0L)
          val v = c.method_71424(s"v${i.toString}", 0)

          // v picks which p entry to read; when that entry is absent, emptyRuneKey's text is used.
          val p = c.method_71428(s"p${v.toString}", emptyRuneKey.toString)
          (i, k, v, p)
        }

        pack.foreach { case (_, k, _, p) =>
          val t = class_2960.method_12829(p)

          // entries whose identifier fails to parse are skipped
          Option(t).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    // Each rune group gets the next index, so all of its keys share one suffix.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)

      c.method_71469(s"708${i.toString}", ns.method_12836())
      c.method_71469(s"p${i.toString}", ns.method_12832())

      // Each position is split by unpackLong into two ints, stored as the h and d arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i.toString}", h.toArray)
      c.method_71473(s"d${i.toString}", l.toArray)

      // A position missing from a heap map reads as that map's default return value, which is 0
      // unless set elsewhere.
      val (p1, p2) = v
        .map { p =>
          ((heap0(p), heap1(p)), (heap2(p), heap3(p)))
        }
        .unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i.toString}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i.toString}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i.toString}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i.toString}3", x3.toArray.map(x => x.asInstanceOf[Int]))

      i += 1
    }
  }

  override given ComponentKey[RuneStorage708.this.Concrete] = RuneStorage708.key
}

private[mica] object RuneStorage708 {
  val shift: RuneShift.RuneShift =
    RuneShift(708)

  given key: ComponentKey[RuneStorage708] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes708"),
      classOf[RuneStorage708]
    )
}
