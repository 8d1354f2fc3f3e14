/*
 * Stores runes per packed long position for a world, with four long-to-int side maps kept under
 * the same keys, and saves and loads them as a component registered in the companion object.
 * writeData groups positions by rune, leaving out EmptyRune, and numbers each group with a counter
 * that ends every key it writes. readData can first clear all five maps, then fills contents only
 * when the value read under "c" matches shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.*
import net.minecraft.world.*
import net.minecraft.storage.*
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.*

/**
 * contents holds the rune at each position; heap0 to heap3 hold the int values that are saved
 * beside each position.
 */
private[mica] case class RuneStorage572(world: World,
                          contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                          heap0: Long2IntMap = new Long2IntOpenHashMap,
                          heap1: Long2IntMap = new Long2IntOpenHashMap,
                          heap2: Long2IntMap = new Long2IntOpenHashMap,
                          heap3: Long2IntMap = new Long2IntOpenHashMap,
                         ) extends AbstractRuneStorage {

  // Positions that were never set read as EmptyRune instead of null, which is why writeData can
  // drop EmptyRune as a group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage572

  override given ComponentKey[Concrete] = RuneStorage572.key

  override def readData(c: ReadView): Unit = {
    // The maps are cleared only when the call on "m" returns true, so a false value merges the
    // loaded entries into existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // "c" holds the shift the data was written with; any other value is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage572.shift =>
        for {
          i <- 0L until RuneStorage572.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // Option skips any entry whose identifier parse returns null.
          Option(Identifier.method_12829(p)) foreach { p =>
            contents(k) = byHavingRegistry[Rune].method_63535(p)
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // rune -> packed positions holding it
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    var i = 0
    for ((k, v) <- palette) {
      val ns: Identifier = registryFor[Rune].method_10221(k)
      c.method_71469("572" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // For example, a rune at two positions in group 0 gives two-element arrays under "h0" and
      // "d0", and likewise under "x00" to "x03".
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)),
          (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null side values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map {
        case null => 0
        case y => y
      })
      c.method_71473("x" + i + "1", x1.toArray.map {
        case null => 0
        case y => y
      })
      c.method_71473("x" + i + "2", x2.toArray.map {
        case null => 0
        case y => y
      })
      c.method_71473("x" + i + "3", x3.toArray.map {
        case null => 0
        case y => y
      })
      i += 1
    }
  }
}
private[mica] object RuneStorage572 {
  val shift: RuneShift = RuneShift(572)

  /**
   * This key is given to the class, so every instance is registered under it.
   */
  given key: ComponentKey[RuneStorage572] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes572"), classOf[RuneStorage572])
}
