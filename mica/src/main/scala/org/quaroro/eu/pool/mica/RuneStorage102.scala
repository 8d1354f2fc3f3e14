/*
 * Stores a world's runes in a map from packed long positions, with four integer tables keyed the
 * same way, and saves and loads them as the component under RuneStorage102.key. readData may first
 * clear all five maps, then loads entries only when the stored tag "c" equals 102. writeData
 * writes one indexed block per distinct non-empty rune: its identifier, its split positions and
 * the four table values at each position.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift
import Duck.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage102
(
  val world: World,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap()
)
  extends AbstractRuneStorage:
  //positions without a rune read as EmptyRune
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage102
  final override given ComponentKey[Concrete] = RuneStorage102.key
  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so a view that lacks it resets all five maps before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    //load the stored data; only format 102 is understood
    c.method_71425("c", -1) match
      case RuneStorage102.shift =>
        (0L until RuneStorage102.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)
        .foreach: (_, k, v, p) =>
          val t = class_2960.method_12829(p)
          // An identifier that fails to parse comes back null and is skipped, which leaves that
          // position's rune unchanged.
          Option(t).foreach: r =>
            contents.update(k, byHavingRegistry.method_63535(r))
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // Inverting the map gives one entry per distinct rune, so two positions holding the same rune
    // share one block.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns: class_2960 = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"102$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip //I suppose we could store it as a single array of four short's, or maybe four arrays of one short each?
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Table values follow the order of the positions, so index j in each x array matches index j
      // in the h and d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

private[mica] object RuneStorage102:
  val shift = 102: RuneShift
  given key: ComponentKey[RuneStorage102] =
            ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes102"), classOf[RuneStorage102])
    
end RuneStorage102
