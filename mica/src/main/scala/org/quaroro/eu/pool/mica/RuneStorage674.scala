/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * through the ReadView and WriteView. writeData groups keys by rune into a palette. For each
 * palette entry it writes the id parts, the split keys and four side-map columns. readData clears
 * all maps when the "m" flag holds, and fills contents only when the "c" value matches the shift.
 * The companion supplies the component key that each instance exposes as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs

import net.minecraft.class_2960 as Id
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage674(world: World,
                                        contents: longs.Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: longs.Long2IntMap = new longs.Long2IntOpenHashMap(),
                                        heap1: longs.Long2IntMap = new longs.Long2IntOpenHashMap(),
                                        heap2: longs.Long2IntMap = new longs.Long2IntOpenHashMap(),
                                        heap3: longs.Long2IntMap = new longs.Long2IntOpenHashMap())
  extends AbstractRuneStorage {
  override type Concrete = RuneStorage674

  // Lookups of absent keys then yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear;
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }

    // Any value other than the shift leaves contents as it is after the optional clear.
    c.method_71425("c", -1L) match {
      case RuneStorage674.shift =>
        val runes = for (i <- 0L until RuneStorage674.shift) yield {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)

          (i, k, v, p)
        }

        runes.foreach {
          case (_, k, _, p) =>
            val t = Id.method_12829(p)
            // A null parsed id is skipped, so that key keeps its earlier rune or reads as
            // EmptyRune.
            Option(t).foreach { r => contents(k) = byHavingRegistry[Rune].method_63535(r) }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to list of keys; EmptyRune entries are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Index of the current palette entry, used as the suffix on every key written for it.
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("674" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)

        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // Nesting the four lookups as pairs lets two unzips yield four columns in v's order, so
        // position j in every array belongs to the same key.
        val (p1, p2) = v.map(x => heap0(x) -> heap1(x) -> (heap2(x) -> heap3(x))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip

        // absent heap entries are written as 0
        c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))

        i += 1
    }
  }

  override final given ComponentKey[Concrete] = RuneStorage674.key
}

private[mica] object RuneStorage674 {
  val shift: RuneShift.RuneShift = RuneShift(674)

  final given key: ComponentKey[RuneStorage674] = ComponentRegistry.getOrCreate(Id.method_60655("mica", "runes674"), classOf[RuneStorage674])
}
