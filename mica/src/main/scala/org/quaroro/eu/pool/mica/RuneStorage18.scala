/*
 * Keeps a world component that maps packed long positions to runes, alongside four maps from
 * position to int, registered under the "runes18" key. readData can clear all five maps, then
 * fills contents from indexed string entries. writeData groups positions by rune and writes one
 * palette index per rune, with its identifier, its split positions and its heap values.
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

import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica]
object RuneStorage18 {
  val shift: RuneShift = 18

  lazy given key: ComponentKey[RuneStorage18] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes18"),
    classOf[RuneStorage18],
  )
}

private[mica]
case class RuneStorage18(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap,
    val heap1: Long2IntMap = new Long2IntOpenHashMap,
    val heap2: Long2IntMap = new Long2IntOpenHashMap,
    val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  // Absent positions read as EmptyRune rather than null, and writeData drops that value from its
  // palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage18
  final override lazy given ComponentKey[Concrete] = RuneStorage18.key

  override def readData(c: ReadView): Unit = {
    // Clearing first when "m" is true or missing stops loaded entries from mixing with ones
    // already held.
    if (c.method_71433("m", true)) { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear(); }
    // Only a count of 18 is handled; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1) match {
      case RuneStorage18.shift =>
        (0L until RuneStorage18.shift).map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach {
          case (_, k, _, p) =>
            // An identifier that cannot be parsed gives null, so Option skips that entry instead
            // of storing it.
            Option(class_2960.method_12829(p))
              .foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // rune -> packed positions holding it
    val palette = contents.groupMap(_._2)(_._1) - (EmptyRune)
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("18" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // The nested pairs unzip into four arrays, one per heap, each in the same position order
        // as h and d.
        val (x0, x1) = v.map(x => heap0(x) -> heap1(x) -> (heap2(x) -> heap3(x))).unzip
        val (x00, x01) = x0.unzip
        val (x10, x11) = x1.unzip
        c.method_71473("x" + i + "0", x00.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x01.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x10.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x11.toArray.map(_.asInstanceOf[Int]))
        // i numbers the palette entries and suffixes every key written for one rune.
        i += 1
    }
  }
}
