/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and moves them through the component's read and write hooks. readData may clear all
 * five maps, then loads entries only when a stored field equals the companion's shift. writeData
 * groups positions by rune, writing each rune's identifier once next to arrays of its split
 * positions and their four int values.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368, net.minecraft.class_11372
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import RuneShift.RuneShift

private[mica] case class RuneStorage117 (
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // Lookups of absent positions return EmptyRune rather than null, so a missing slot and an empty
  // one read the same.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage117

  override def readData(c: class_11368): Unit = 
    // A missing flag counts as true, so clearing is the default; with false, loaded entries merge
    // into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other value, including the -1 default for an absent field, skips loading.
    c.method_71425("c", -1) match
      case RuneStorage117.shift => 
        for
          i <- 0L until RuneStorage117.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        do
          // Unparseable identifiers give null and are skipped.
          val t = class_2960.method_12829(p)
          if t != null then contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  override def writeData(c: class_11372): Unit = 
    // Group positions by rune so each rune is written once with all of its positions
    val palette = contents.asScala.groupMap(_(1))(_(0)) - EmptyRune
    // Index i numbers the rune groups, so each group's name and arrays share one suffix.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"117$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values are taken in the same position order as h and d, keeping all six arrays
      // aligned.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage117.key

private[mica] object RuneStorage117:
  val shift: RuneShift = RuneShift(117)
  final given key: ComponentKey[RuneStorage117] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes117"), classOf[RuneStorage117])
