/*
 * Keeps a map from packed long positions to Rune values, plus four long-to-int heap maps, as a
 * component registered under the key RuneStorage398.key. readData fills only the rune map, and
 * only when the stored "c" value equals shift. It reads shift numbered slots, each giving a
 * position, an index and an identifier string. writeData groups positions by rune and writes one
 * numbered palette entry per rune: the identifier, the split positions and four parallel
 * heap-value arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import RuneShift.RuneShift

private [mica]
case class RuneStorage398 (val world: World
                          ,val contents: Long2ObjectMap[Rune] = Duck.mkMap()
                          ,val heap0: Long2IntMap = Long2IntOpenHashMap()
                          ,val heap1: Long2IntMap = Long2IntOpenHashMap()
                          ,val heap2: Long2IntMap = Long2IntOpenHashMap()
                          ,val heap3: Long2IntMap = Long2IntOpenHashMap()
                          ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage398

  // Positions never stored read back as EmptyRune instead of null.
  this.contents.defaultReturnValue(EmptyRune)

  override
  def readData(c: ReadView) =
    // Maps are cleared only when the "m" flag reads true, which is also its default; with it
    // false, entries read below are merged into the existing contents.
    if c.method_71433("m", true) then
      this.contents.clear
      this.heap0.clear
      this.heap1.clear
      this.heap2.clear
      this.heap3.clear

    // only the 398 layout is understood; anything else reads nothing
    for 
      (_, k, _, p) <- c.method_71425("c", -1L) match
        case RuneStorage398.shift =>
          for
            // Reads slots 0 through 397; each slot's "v" selects the "p" key holding its
            // identifier, so slots with equal v share one identifier.
            i <- 0L until RuneStorage398.shift
          yield
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        case _ => IndexedSeq.empty
    do 
      // An unparseable string yields null, which Option skips, leaving that position unchanged.
      Option(class_2960.method_12829(p)).foreach: r =>
        this.contents.update(k, byHavingRegistry.method_63535(r))

  override 
  def writeData(c: WriteView) = 
    // one palette entry per rune, holding the packed positions and their heap values
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // One index per rune, assigned in the grouped map's iteration order.
    var i = 0
    for (k, v) <- palette do
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469("398" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = v.map: k => 
          unpackLong(k)
        .unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Heap values follow the same position order, so index j of each x array matches index j
        // of h and d.
        val (p1, p2) = v.map: k =>
          ((heap0(k), heap1(k)), (heap2(k), heap3(k)))
        .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Null heap values are written as 0.
        c.method_71473("x" + i + "0", x0.toArray.map{ x => if x == null then 0 else x })
        c.method_71473("x" + i + "1", x1.toArray.map{ x => if x == null then 0 else x })
        c.method_71473("x" + i + "2", x2.toArray.map{ x => if x == null then 0 else x })
        c.method_71473("x" + i + "3", x3.toArray.map{ x => if x == null then 0 else x })
        i += 1

  override given ComponentKey[Concrete] = RuneStorage398.key

private [mica]
object RuneStorage398:

  /**
   * Both the "c" value readData accepts and the number of slots it reads.
   */
  val shift:RuneShift = 398

  given key: ComponentKey[RuneStorage398] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes398")
                                  ,classOf[RuneStorage398])
