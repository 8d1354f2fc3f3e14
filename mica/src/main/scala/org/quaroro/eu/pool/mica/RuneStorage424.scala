/*
 * Keeps a component-attached map from long keys to runes plus four long-to-int side maps, with
 * versioned load and save. readData may clear all five maps, then loads only when the stored "c"
 * version equals shift. writeData groups keys by rune and writes each group under its palette
 * index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.AAA_Macros.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage424(world: World,
                             contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                             heap0: Long2IntMap = new Long2IntOpenHashMap,
                             heap1: Long2IntMap = new Long2IntOpenHashMap,
                             heap2: Long2IntMap = new Long2IntOpenHashMap,
                             heap3: Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage {

  // Absent keys read as EmptyRune, not null.
  contents.defaultReturnValue(EmptyRune)
  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage424.key

  override type Concrete = RuneStorage424

  override def readData(c: ReadView): Unit = {
    // deserialization
    if (c.method_71433("m", true)) {
      // The "m" flag defaults to true, so the maps are wiped unless the data sets it false;
      // readData never refills the heap maps.
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing version reads as -1 and is also ignored.
    val version = c.method_71425("c", -1L)
    // only the current format is accepted; anything else is ignored
    version match {
      case RuneStorage424.shift =>
        for {
          // One entry per index below shift; a missing "k" or "v" defaults to 0, so index 5 with
          // v=2 maps key k5 to the identifier under "p2", else to emptyRuneKey's.
          i <- 0L until RuneStorage424.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // A null parse result yields no element, so that index is skipped.
          r <- Option(Identifier.method_12829(p))
        } contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // serialization
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("424" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each key in two; "h"i and "d"i stay aligned by position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values for each key go to x{i}0 through x{i}3, aligned with the key arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage424 {
  val shift: RuneShift = RuneShift(424)
  given key: ComponentKey[RuneStorage424] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes424"), classOf[RuneStorage424])
}
