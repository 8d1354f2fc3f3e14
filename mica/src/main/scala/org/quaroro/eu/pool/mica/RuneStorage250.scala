/*
 * Keeps a map from long keys to runes, plus four long-to-int maps, as a world component and moves
 * them through read and write views. readData clears all five maps when the "m" check holds, then
 * loads runes only for a stored count of 250. writeData groups the keys by rune and writes, per
 * rune other than EmptyRune, the rune's identifier parts, both halves of each key and its four
 * heap values.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier

private[mica] case class RuneStorage250(
  world: World,
   contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of keys that are absent return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage250

  override final given ComponentKey[Concrete] = RuneStorage250.key

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Only a count of 250 has its own case; any other value, including the -1 default, reads
    // nothing.
    val count = c.method_71425("c", -1L)
    count match {
      // A qualified stable identifier, so this tests count == 250 rather than binding a new name.
      case RuneStorage250.shift =>
        for {
          i <- 0L until RuneStorage250.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The rune name is found through the index v, falling back to the empty rune's name.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // A null identifier becomes None, so that entry is skipped and the key keeps whatever it
          // held before.
          Option(Identifier.method_12829(p)).foreach { r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
    }

  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys; for example {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("250" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // unpackLong turns each key into a pair, and unzip gives the parallel h and d arrays.
        val (h, l) = v.map { unpackLong(_) }.unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Both unzips keep the key order, so position j in each x array matches position j in h
        // and d.
        val (x0, x1) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x01, x11) = x0.unzip
        val (x21, x31) = x1.unzip
        // missing entries unbox to 0
        c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }
}

private[mica] object RuneStorage250 {
  val shift: RuneShift = 250
  given key: ComponentKey[RuneStorage250] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes250"), classOf[RuneStorage250])
}
