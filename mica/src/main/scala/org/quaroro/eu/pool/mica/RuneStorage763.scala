/*
 * Keeps a map from long keys to runes plus four long-to-int side maps, and saves and loads them
 * through data views. readData may first clear all five maps, then loads key/rune entries only
 * when the stored count equals shift. writeData groups keys by rune, leaving out EmptyRune, and
 * writes parallel arrays per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.quaroro.eu.pool.mica.Duck.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import net.minecraft.util.Identifier

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage763(val world: World, 
                                        val contents: Long2ObjectMap[Rune] = mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
  // Missing keys read as EmptyRune instead of null, so writeData can drop that group.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage763
  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data without it replaces everything; an explicit false merges
    // loaded entries into the current maps.
    if c.method_71433("m", true) then
      contents.clear
      Array(heap0, heap1, heap2, heap3).foreach(_.clear)

    val size = c.method_71425("c", -1)
    // only the 763-entry layout is understood; anything else is ignored
    size match
      case RuneStorage763.shift =>
        // For each of the 763 slots, key k and index v are read and the name under "p"+v is
        // parsed; an unparsable name gives null, which Option skips, leaving that slot unchanged.
        for {
          i <- 0L until RuneStorage763.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } do Option(Identifier.method_12829(p)).foreach(t => contents.asScala(k) = summon[MutableRegistry[Rune]].method_63535(t))
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // Keys sharing a rune collapse into one group: keys 5 and 9 both holding R give R -> (5, 9),
    // one palette entry.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    palette.zipWithIndex.foreach {
      case ((k, v), i) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("763" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Mapping over the same v keeps these arrays aligned element by element with the h and d
      // arrays.
      val (p1, p2) = v.map{ x => 
        ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // absent heap entries come back as null and are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
    }
  override given ComponentKey[Concrete] = RuneStorage763.key

private[mica] object RuneStorage763:
  val shift: RuneShift = 763
  /**
   * One component key, registered as mica:runes763, is created or fetched for the class.
   */
  given key: ComponentKey[RuneStorage763] = 
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes763"), 
      classOf[RuneStorage763])
