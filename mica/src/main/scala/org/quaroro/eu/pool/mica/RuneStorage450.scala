/*
 * Stores Rune values under long keys, with four parallel long-to-int tables, and moves them to and
 * from saved component data. writeData groups keys by rune and writes, for each rune index, its
 * identifier, each key split into two halves and the matching table values. readData may clear the
 * maps first, then loads key and index entries only when the stored count matches shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import RuneShift.RuneShift

private[mica] case class RuneStorage450(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage450

  override given ComponentKey[Concrete] = RuneStorage450.key

  override def readData(c: class_11368): Unit = {
    // The "m" flag, read as true when missing, decides whether loaded entries replace the current
    // maps or merge into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any value other than the exact shift count, including a missing "c" read as -1, skips
    // loading entirely.
    c.method_71425("c", -1L) match {
      case RuneStorage450.shift =>
        val a = for (i <- 0L until RuneStorage450.shift) yield {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)

          (i, k, v, p)
        }

        a.foreach { case (_, k, _, p) =>
          val t = class_2960.method_12829(p)

          // A string that does not parse as an identifier gives null and adds nothing for that
          // key.
          Option(t).foreach { t =>
            contents.update(k, summon[class_2385[Rune]].method_63535(t))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, keys 1 and 5 both holding rune R give the palette entry R -> [1, 5], so R is
    // written once with two-element arrays.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)

        c.method_71469("450" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)

        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x),heap3(x)))).unzip
        val (x0,x1) = p1.unzip
        val (x2,x3) = p2.unzip

        // Null table values are written as 0.
        c.method_71473("x" + i + "0", x0.toArray.map { case null => 0 case x => x })
        c.method_71473("x" + i + "1", x1.toArray.map { case null => 0 case x => x })
        c.method_71473("x" + i + "2", x2.toArray.map { case null => 0 case x => x })
        c.method_71473("x" + i + "3", x3.toArray.map { case null => 0 case x => x })

        i += 1
    }
  }
}

private[mica] object RuneStorage450 {
  val shift: RuneShift = RuneShift(450)

  given key: ComponentKey[RuneStorage450] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes450"),
                                  classOf[RuneStorage450])
}
