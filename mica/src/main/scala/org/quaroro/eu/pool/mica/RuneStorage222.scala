/*
 * Keeps a map from long keys to Rune values, plus four long-to-int side maps, and copies them to
 * and from a read or write view. readData may clear all five maps, then fills contents only when
 * the "c" entry equals shift. writeData groups keys by rune and writes one numbered block of
 * arrays per rune. The companion registers the component key once.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import RuneShift.RuneShift
import RuneStorage222.{shift, key}

private [mica] case class RuneStorage222
                                    (world: World
                                    ,contents: Long2ObjectMap[Rune] = Duck.mkMap()
                                    ,heap0: Long2IntMap = Long2IntOpenHashMap()
                                    ,heap1: Long2IntMap = Long2IntOpenHashMap()
                                    ,heap2: Long2IntMap = Long2IntOpenHashMap()
                                    ,heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage222

  // Absent keys read as EmptyRune instead of null, and writeData drops that group.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // The backquotes make this compare against shift (222) rather than bind a new name, so any
    // other value, including the -1 default, reads nothing.
    c.method_71425("c", -1L) match {
      case `shift` =>
        (0L until shift)
          .map(i => (i, c.method_71425("k" + i, 0L), c.method_71424("v" + i, 0), c.method_71428("p" + c.method_71424("v" + i, 0), emptyRuneKey.toString)))
          .foreach{
            // p comes from "p" plus the stored v value, falling back to emptyRuneKey's text.
            case (i, k, v, p) => {
              val id = class_2960.method_12829(p)
              // A null id skips the entry, leaving contents unchanged for k.
              Option(id).foreach { r =>
                val registry = byHavingRegistry(summon[HasRegistry[Rune]])
                contents(k) = registry.method_63535(r)
              }
            }
          }
      case _ =>
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune-to-keys, e.g. {5->A, 9->A, 7->B} gives A->[5,9] and B->[7].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { (k, v) => {
        val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
        // For i = 0 this key is "2220".
        c.method_71469(shift + "" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Each side map is read at the same key x, so the four x arrays stay parallel to h and d.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing entries come back as null and are written as 0
        c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
        // i numbers blocks in palette iteration order.
        i += 1
      }
    }
  }

  override final lazy given ComponentKey[Concrete] = key
}

private [mica] object RuneStorage222 {
    val shift: RuneShift = 222

    final lazy given key: ComponentKey[RuneStorage222] =
      // The component id is "mica:runes222".
      ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes" + shift), classOf[RuneStorage222])
}
