/*
 * Keeps a per-world map from long positions to runes, plus four long-to-int side tables, and saves
 * and loads it through read and write views. Reading can clear all five maps first, then loads
 * entries only when the stored "c" value equals shift. Writing groups positions by rune and writes
 * per-rune arrays of position parts and side-table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions._

import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import Duck._

private[mica] object RuneStorage341 {
  /**
   * Serves three roles: the expected "c" value, the count of entries read, and the prefix of one
   * written key.
   */
  val shift: RuneShift.RuneShift = 341

  given key: ComponentKey[RuneStorage341] = {
    ComponentRegistry.getOrCreate(net.minecraft.util.Identifier.method_60655("mica", "runes341"), classOf[RuneStorage341])
  }
}

private[mica] case class RuneStorage341(
  world: net.minecraft.world.World,
  override val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  import RuneStorage341._

  // Looking up an absent position then yields EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage341

  override def readData(c: ReadView): Unit = {
    // "m" set means the stored data replaces everything held so far
    if (c.method_71433("m", true)) {
      // All five maps are cleared together, so the side tables keep no values for positions
      // dropped from contents.
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    (c.method_71425("c", -1L): @unchecked) match {
      case `shift` =>
        (0L until shift).map {
          i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
        }.foreach {
          case (i, k, v, p) =>
            val t = net.minecraft.util.Identifier.method_12829(p)
            // Option skips a null identifier, so that entry leaves contents unchanged.
            Option(t).foreach {
              r =>
                contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    // Gives each rune in the palette its own key suffix.
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"$shift$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Pairing, then unzipping, keeps x0 to x3 in the same order as the h and d arrays.
        val (p1, p2) = v.map { x =>
          ((heap0(x), heap1(x)),
           (heap2(x), heap3(x)))
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing heap entries are written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
        i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage341.key
}
