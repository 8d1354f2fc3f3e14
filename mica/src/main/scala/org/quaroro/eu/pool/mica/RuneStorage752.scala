/*
 * Keeps a per-world map from long positions to runes, plus four long-to-int side maps, and moves
 * them through a component's read and write views. readData may first clear every map, then loads
 * a fixed block of entries only when the stored count equals 752. writeData groups positions by
 * rune, leaves out empty ones, and writes each group's rune id parts, split positions and side-map
 * values as parallel arrays numbered by group.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import scala.language.implicitConversions

private[mica] case class RuneStorage752(
  override val world: World,
  contents          : Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0             : Long2IntMap = new Long2IntOpenHashMap,
  heap1             : Long2IntMap = new Long2IntOpenHashMap,
  heap2             : Long2IntMap = new Long2IntOpenHashMap,
  heap3             : Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Absent positions read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage752
  final override given ComponentKey[Concrete] = RuneStorage752.key
  override def readData(c: ReadView): Unit = {
    // A missing "m" flag counts as true, so loading clears all five maps by default.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match {
      // Only a stored count of exactly 752 loads anything; the default -1 or any other count
      // leaves the maps as they are.
      case RuneStorage752.shift =>
        (for i <- 0L until RuneStorage752.shift yield {
          val k   = c.method_71425("k" + i, 0)
          val v   = c.method_71424("v" + i, 0)
          // The name key is numbered by v, not i, so entries sharing a v read the same name.
          val p   = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach {
          case (_, k, _, p) =>
            val t = class_2960.method_12829(p)
            // A name that fails to parse gives null, and Option skips that entry.
            Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty slots left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("752" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each position splits into two ints, kept in the same order as the side-map arrays below.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray[Int])
      c.method_71473("d" + i, l.toArray[Int])
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    }
  }

private[mica] object RuneStorage752:
  final given key: ComponentKey[RuneStorage752] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes752"),
    classOf[RuneStorage752]
  )
  /**
   * The entry count that readData requires before it loads.
   */
  val shift: RuneShift = 752
