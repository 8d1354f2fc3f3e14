/*
 * Stores a world component that maps long position keys to runes, alongside four int maps keyed by
 * the same positions. readData fills the rune map from saved data, but only when the stored count
 * equals the 741 in the companion. writeData groups positions by rune and writes one numbered
 * block per distinct rune: its identifier parts, the split position keys and the four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import net.minecraft.class_2960
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

private[mica] object RuneStorage741:
  val shift: RuneShift = 741
  given key: ComponentKey[RuneStorage741] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes741"), classOf[RuneStorage741])

private[mica] case class RuneStorage741(
  world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  // Absent positions read as EmptyRune instead of null, which is why writeData can drop EmptyRune
  // entries.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage741

  override given ComponentKey[Concrete] = RuneStorage741.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so all five maps are emptied unless the data says false, in which
    // case loaded entries merge over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing count reads as -1, which falls to the default case, so nothing is loaded.
    val count = c.method_71425("c", -1L)
    // only data holding exactly 741 entries is accepted
    count match
      case RuneStorage741.shift =>
        for
          i <- 0L until RuneStorage741.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The name is looked up by the value index v, not by i, so several entries can share one
          // saved name.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // An unparsable string gives null here, and Option skips that entry.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune // since the empty rune is the default value, don't save it
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"741$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each position key is split by unpackLong into a pair, saved as two parallel arrays.
      val (h, d) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)
      
      // the four heap values of each position go into four separate arrays
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
