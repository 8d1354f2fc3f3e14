/*
 * Holds a map from long keys to runes, plus four long-to-int side maps, and moves them to and from
 * saved component data. Reading may first clear every map, then reads entries only when the stored
 * "c" marker equals the companion's shift, resolving each rune id through the rune registry.
 * Writing groups keys by rune, skips the empty rune, and stores each rune's id parts, unpacked
 * keys and side-map values as parallel arrays. The companion supplies the shift and the component
 * key.
 */
package org.quaroro.eu.pool.mica

import scala.language.implicitConversions
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960 as Rl
import net.minecraft.storage.ReadView as RInput
import net.minecraft.storage.WriteView as ROutput
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap as Long2Int}

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica]
case class RuneStorage313(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2Int(),
  heap1: Long2IntMap = new Long2Int(),
  heap2: Long2IntMap = new Long2Int(),
  heap3: Long2IntMap = new Long2Int(),
) extends AbstractRuneStorage:

  // Runs at construction, so a lookup of an absent key yields EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage313

  override def readData(c: RInput): Unit = 
    // The "m" flag defaults to true, so data without it clears all five maps; false merges the
    // read entries over the existing ones.
    if c method_71433 ("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c method_71425 ("c", -1L) match
    // The -1 default never equals 313, so data without a "c" marker is ignored.
    case RuneStorage313.shift =>
      def readEntry(i: Long) =
        val k = c method_71425 (s"k${i}", 0L)
        val v = c method_71424 (s"v${i}", 0)
        // The rune id is looked up under the entry's value v, not its index i.
        val p = c method_71428 (s"p${v}", emptyRuneKey.toString)
        (i, k, v, p)

      def readRune(t: (Long, Long, Int, String)) =
        val (i, k, v, p) = t
        val r = Rl method_12829 p
        // Option skips a null parse result, leaving that key unchanged.
        Option(r) foreach {r =>
          contents(k) = byHavingRegistry[Rune] method_63535 r}
      
      // Reads exactly shift indices; absent fields fall back to the defaults above.
      0L until RuneStorage313.shift map readEntry foreach readRune
    case _ => ()

  // one group of entries per palette rune, numbered by i
  override def writeData(c: ROutput): Unit = 
    // For example, {5→A, 9→A, 7→B} gives {A→[5,9], B→[7]}; the index i follows this map's
    // iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette foreach { case (rune, v) =>
      val ns: Rl = registryFor(byHavingRegistry[Rune]) method_10221 rune
      c method_71469 (s"313${i}", ns.method_12836)
      c method_71469 (s"p${i}", ns.method_12832)

      val (h, l) = v.map(x => unpackLong(x)).unzip
      c method_71473 (s"h${i}", h.toArray)
      c method_71473 (s"d${i}", l.toArray)

      // Looks up each key in the same order as h and d, so the four x arrays line up with them;
      // null becomes 0.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c method_71473 (s"x${i}0", x0.toArray map (x => if x == null then 0 else x.intValue))
      c method_71473 (s"x${i}1", x1.toArray map (x => if x == null then 0 else x.intValue))
      c method_71473 (s"x${i}2", x2.toArray map (x => if x == null then 0 else x.intValue))
      c method_71473 (s"x${i}3", x3.toArray map (x => if x == null then 0 else x.intValue))

      i += 1
    }
  end writeData

  override given ComponentKey[Concrete] = RuneStorage313.key
end RuneStorage313

private[mica]
object RuneStorage313:
  import RuneShift.*

  /**
   * Serves both as the expected "c" marker and as the count of entries read.
   */
  val shift: RuneShift = 313

  given key: ComponentKey[RuneStorage313] =
    ComponentRegistry getOrCreate (Rl method_60655 ("mica", "runes313"), classOf[RuneStorage313])
end RuneStorage313
