/*
 * Holds per-world rune data as a map from packed long positions to runes, plus four int maps keyed
 * by the same positions, and exposes it as a registered component. readData may clear every map,
 * then loads entries only when the stored count equals shift. writeData groups positions by rune
 * into a palette and writes one numbered set of keys per distinct rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap

private[mica] case class RuneStorage642(
  world : class_1937,
  contents : Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0 : Long2IntMap = Long2IntOpenHashMap(),
  heap1 : Long2IntMap = Long2IntOpenHashMap(),
  heap2 : Long2IntMap = Long2IntOpenHashMap(),
  heap3 : Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage with Product with java.io.Serializable:

  import RuneStorage642.*

  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage642

  override def readData(c : class_11368) : Unit =
    // Flag m defaults to true, so all maps are cleared unless the input sets it false; otherwise
    // loaded entries merge into existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match
      // Missing count reads as -1, so nothing loads unless the stored count equals
      // shift exactly. A mismatch after clearing leaves the storage empty.
      case count if shift == count =>
        val data = for {
          // Runs shift times; for i = 3 it reads k3 and v3, then the rune id stored under p
          // followed by that v.
          i <- 0.toLong.until(shift)
          k = c.method_71425(s"k${i}", 0)
          v = c.method_71424(s"v${i}", 0)
          p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        } yield (i, k, v, p)

        data.foreach {
          case(i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A null from parsing a malformed id is dropped, so that slot leaves contents
            // unchanged.
            Option(t).foreach {
              r => contents.update(k,
                byHavingRegistry[Rune] method_63535 r)
            }
        }
      case _ => ()
  end readData

  override def writeData(c : class_11372) : Unit =
    // positions grouped by rune, one palette entry per distinct rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Counts palette entries so each distinct rune gets its own numbered key set, in map iteration
    // order.
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
        c.method_71469(s"${shift}${i}", ns.method_12836())
        c.method_71469(s"p${i}", ns.method_12832())
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h${i}", h.toArray)
        c.method_71473(s"d${i}", l.toArray)
        // Heap values are looked up in the same position order as v, keeping all six written
        // arrays index-aligned.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }

  final override given ComponentKey[Concrete] =
    RuneStorage642.key
  
private[mica] object RuneStorage642:
  /**
   * Serves both as the required count in readData and as the prefix of the namespace keys in
   * writeData.
   */
  val shift : RuneShift.RuneShift = 642

  final given key : ComponentKey[RuneStorage642] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes642"), classOf[RuneStorage642])
