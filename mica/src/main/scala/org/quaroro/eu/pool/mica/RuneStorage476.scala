/*
 * Stores a per-world map from long addresses to runes, with four long-to-int side maps keyed by
 * the same addresses. Reading can clear all five maps first, and loads entries only when the
 * stored "c" value equals the companion's shift. Writing groups addresses by rune and stores, for
 * each rune, its registry id, the split addresses and the side-map values, all in matching order.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World
import net.minecraft.util.Identifier
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage476(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Absent addresses read as EmptyRune rather than null, and writeData drops EmptyRune from its
  // palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage476

  override def readData(c: ReadView) = {
    // "m" defaults to true, so a view without it replaces the existing state instead of merging
    // into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other "c", including the -1 default when it is missing, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage476.shift =>
        (0L until RuneStorage476.shift).map(i => {
          val k: Long = c.method_71425("k" + i, 0L)
          val v: Int = c.method_71424("v" + i, 0)
          // The id key is indexed by the stored value v, not by the loop index i.
          val p: String = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach{case (i, k, v, p) =>
          val t = Identifier.method_12829(p)
          // An id that fails to parse gives null, so that address is left unchanged.
          Option(t).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
        }
      case _ => ()
  }

  override def writeData(c: WriteView) =
    // Each rune maps to every address that holds it; two addresses holding one rune give one entry
    // with two addresses.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach{case (k, v) => {
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("476" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Side-map values follow the same address order as the h and d arrays, so index j means
        // the same address in every array.
        val (p1, p2) = v.map(address => ((heap0(address), heap1(address)), (heap2(address), heap3(address)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing entries read back as null and are written as 0
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
      }}

  override final given ComponentKey[Concrete] = RuneStorage476.key

private[mica] object RuneStorage476:
  /**
   * Used both as the expected "c" value and as the number of slots readData scans.
   */
  val shift: RuneShift.RuneShift = 476

  final given key: ComponentKey[RuneStorage476] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes476"), classOf[RuneStorage476])
