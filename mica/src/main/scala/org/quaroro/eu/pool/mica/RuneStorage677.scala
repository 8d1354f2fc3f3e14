/*
 * Keeps runes keyed by long positions for a World, plus four long-to-int maps, and saves them
 * through ReadView and WriteView. writeData groups positions by rune and writes, under indexed
 * keys, each rune's registry id and parallel arrays of unpacked positions and heap values.
 * readData clears all five maps unless told not to, and then fills only contents. The companion
 * object supplies the component key that the class exposes as its given.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import scala.collection.convert.ImplicitConversions._
import it.unimi.dsi.fastutil.longs._
import Duck._

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960

private[mica] case class RuneStorage677(world: World, contents: Long2ObjectMap[Rune] = mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap, heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {

  import RuneStorage677._

  // Looking up an absent position yields EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage677

  override given ComponentKey[Concrete] = RuneStorage677.key

  override def readData(c: ReadView): Unit = {
    // existing data is cleared unless "m" is false
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing count reads as -1, so no entries are loaded.
    val size = c.method_71425("c", -1)
    size match {
      // Entries are read only when the stored count equals shift.
      case count if count == shift =>
        (0l until shift).map { i =>
          val k = c.method_71425("k" + i, 0l)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach{ (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // A rune id that fails to parse gives null, and that entry is skipped.
          Option(t).foreach{ r => 
            contents(k) = summon[HasRegistry[Rune]].method_63535(r)
          }
        }
      case _ => ()
    }

  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, one numbered entry per rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach{ (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      // The id namespace goes under shift plus the index, and the path goes under p plus the
      // index.
      c.method_71469(shift + "" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // Each position is split by unpackLong into two parts, which are written as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // The heap values follow the same order as the positions, so index j in every array refers
      // to one position.
      val (p1, p2) = v.map(l => ((heap0(l), heap1(l)), (heap2(l), heap3(l)))).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap values are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))

      i += 1

    }

  }

}
private[mica] object RuneStorage677 {

  val shift = RuneShift(677)

  given key: ComponentKey[RuneStorage677] =
    // The component is registered under namespace mica and path runes677.
    ComponentRegistry.getOrCreate(class_2960.method_60655( "mica", "runes677"), classOf[RuneStorage677])

}
