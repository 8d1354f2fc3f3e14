/*
 * Persists a per-world map from long positions to Rune values, along with four int maps keyed by
 * the same positions, as a component registered under "runes202". Writing groups positions by
 * rune, so each non-empty rune gets one numbered group of arrays. Reading runs only when the "c"
 * entry equals the shift value 202, and it rebuilds just the rune map.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.given
import it.unimi.dsi.fastutil.longs._

private[mica] case class RuneStorage202(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap()
                                       ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage202

  // positions without an entry read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // Unless the "m" entry reads false (its fallback is true), all five maps are cleared before
    // loading, so loaded entries replace existing ones rather than merging with them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any "c" value other than 202 skips loading entirely, including the -1 fallback used when "c"
    // is absent.
    c.method_71425("c", -1L) match {
      case RuneStorage202.shift =>
        0L.until(RuneStorage202.shift).map { i =>
          val k = c.method_71425("k"+i, 0L)
          val v = c.method_71424("v"+i, 0)
          // The rune name is looked up by the stored index v, not by i, so several positions can
          // share one "p" entry.
          val p = c.method_71428("p"+v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { case (_, k, _, p) =>
          val t = class_2960.method_12829(p)
          // A name that fails to parse gives null, and that position is left unset, so it reads as
          // EmptyRune.
          Option(t) foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ =>
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into a rune-to-positions map. EmptyRune is dropped, so unset positions
    // write nothing.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("202"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())
      // Each position is split by unpackLong into two halves, stored in the parallel "h" and "d"
      // arrays.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Heap values are read per position in the same order, so the x arrays line up index by
      // index with h and d. A position missing from a heap map yields that map's default return
      // value.
      val (p0, p1) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p0.unzip
      val (x2, x3) = p1.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage202.key
}
private[mica] object RuneStorage202 {
  /**
   * Also the number of k/v slots that readData walks, 0 through 201.
   */
  val shift: RuneShift = 202
  given key: ComponentKey[RuneStorage202] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes202"), classOf[RuneStorage202])
}
