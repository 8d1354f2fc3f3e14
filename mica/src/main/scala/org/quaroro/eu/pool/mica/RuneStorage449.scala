/*
 * Keeps a world's map from long positions to runes, with four long-to-int side maps, and moves it
 * to and from storage views. Reading may first clear every map, then loads indexed entries only
 * when the stored count "c" equals shift. Writing groups positions by rune, skips EmptyRune, and
 * writes each rune's identifier, positions and side-map values as index-aligned arrays.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import _root_.net.minecraft.{class_2385, class_2960}
import _root_.org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage449(
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Positions without a stored rune read back as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage449
  override def readData(c: ReadView): Unit =
    // The maps are cleared only when method_71433 on "m" (default true) yields true; the block
    // ends in true only so it fits the && expression.
    val _ = c.method_71433("m", true) && {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
      true
    }
    c.method_71425("c", -1L) match
      case RuneStorage449.shift =>
        (0L until RuneStorage449.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The palette string is read by the entry's v rather than by i, so several entries can
          // share one palette key.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach((_, k, _, p) => {
          // Strings that do not parse to an identifier are skipped, leaving that position
          // unchanged.
          Option(class_2960.method_12829(p)).foreach(r =>
            contents(k) = summon[class_2385[Rune]].method_63535(r)
          )
        })
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Two positions holding rune A give A -> {p1, p2}, written under one index i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("449" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v
        .map(x => unpackLong(x))
        .unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v
        .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null side-map values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    })

  override given ComponentKey[Concrete] = RuneStorage449.key
}

private[mica] object RuneStorage449 {
  val shift: RuneShift = 449
  given key: ComponentKey[RuneStorage449] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes449"), classOf[RuneStorage449])
}
