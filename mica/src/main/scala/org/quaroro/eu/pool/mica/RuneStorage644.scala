/*
 * Persists a world component that maps long keys to Rune values, alongside four long-to-int maps,
 * to and from saved views. readData can clear every map when the "m" flag is set, then loads
 * entries only if the stored count equals the shared shift value. writeData groups keys by rune
 * into a palette and writes one indexed set of arrays per distinct rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}
import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.{
  ReadView as RV,
  WriteView as WV
}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage644 {
  val shift: RuneShift.RuneShift = RuneShift(644)

  given key: ComponentKey[RuneStorage644] =
    getOrCreate(Identifier.method_60655("mica", "runes644"), classOf[RuneStorage644])
}

private[mica] case class RuneStorage644(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage644

  override final given ComponentKey[Concrete] = RuneStorage644.key

  // Keys with no entry read as EmptyRune, which writeData then leaves out of the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: RV): Unit = {
    val m = c.method_71433("m", true)
    if (m) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" gives -1, so the match fails and nothing is loaded.
    val count = c.method_71425("c", -1L)
    count match {
      case RuneStorage644.shift =>
        for {
          i <- 0L until RuneStorage644.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // Each entry's rune text is found through its value index v, so several keys can share
          // one palette string.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // Text that fails to parse yields null, and that entry is skipped.
          Option(Identifier.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry.method_63535(r)
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: WV): Unit = {
    // Example: contents {1→A, 2→A, 3→B} becomes palette {A→[1, 2], B→[3]}, and i numbers these
    // groups in iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("644" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // :P (i am going to hell)
      val (p1, p2) =
        // Each heap map answers a missing key with its default return value, so all four arrays
        // stay as long as v.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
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
