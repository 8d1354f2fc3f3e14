/*
 * Holds a world's runes keyed by long position, plus four int maps per position, as a component
 * registered under the key "mica:runes183". readData can clear all maps and reads entries only
 * when the stored count equals shift. writeData groups positions by rune and writes one numbered
 * block of fields per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.{*, given}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage183 {

  val shift: RuneShift.RuneShift = RuneShift(183)

  final lazy given key: ComponentKey[RuneStorage183] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes183"), classOf[RuneStorage183])

}

private[mica] case class RuneStorage183(
  world: World,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage {

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage183

  final override given ComponentKey[Concrete] = RuneStorage183.key

  override def readData(c: ReadView): Unit =  {

    // The flag defaults to true, so all maps are cleared unless it is stored as false; when false,
    // loaded entries are added to the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val count = c.method_71425("c", -1L)
    // any other stored count is ignored
    count match {
      // Matching on a stable identifier compares by equality, so entries are read only when the
      // stored count equals shift.
      case RuneStorage183.shift =>
        (0L until RuneStorage183.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i,0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach {
          (i, k, v, p) => {
            val t = class_2960.method_12829(p)
            // Option skips a null parse result, so an unparsable id leaves contents unchanged for
            // that key.
            Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to positions and drops EmptyRune, e.g. {1→A, 2→A, 3→EmptyRune}
    // gives {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("183" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each position key is split by unpackLong into two parts, written as the parallel arrays
      // "h" and "d".
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x))
      // Gives each rune block its own key suffix.
      i += 1
    }

  }
}
