/*
 * Saves a per-world map from long keys to runes, with four long-to-int side maps, as a component
 * under the runes251 id. Writing groups the keys by rune into a palette. For each palette index it
 * stores the rune's identifier, the unpacked key halves and the four side-map values, all in the
 * same order. Reading rebuilds runes only when the stored shift equals this object's shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions._

private[mica] object RuneStorage251 {
  val shift = RuneShift(251)

  given key: ComponentKey[RuneStorage251] =
    ComponentRegistry getOrCreate (Identifier.method_60655("mica", "runes251"), classOf[RuneStorage251])

}

private[mica] case class RuneStorage251
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Absent keys read as EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage251
  final override given ComponentKey[Concrete]
  = RuneStorage251.key

  override def readData(c: ReadView): Unit = {
    // A missing flag defaults to true and clears every map first. A stored false merges the loaded
    // entries into the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any other stored shift is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage251.shift =>
        for {
          i <- 0L until RuneStorage251.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The palette string is looked up by the value read for entry i. A missing string falls
          // back to the empty rune's key.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          val t = Identifier method_12829 p
          // A null parse result writes nothing for that key.
          Option(t)
          . foreach { r =>
            contents(k) = byHavingRegistry[Rune] method_63535 r
          }
        }
      case _ => ()
    }

  }

  override def writeData(c: WriteView): Unit = {
    val palette =
      // Inverts the map, so {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
      contents . groupMap { case (k, v) => v } { case (k, v) => k } .-(EmptyRune)

    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("251" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = {
        v.map { v =>
          ((heap0(v), heap1(v)), (heap2(v), heap3(v)))
        } . unzip
      }
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Missing heap entries come back as null and are written as 0
      c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1
    }
  }

}
