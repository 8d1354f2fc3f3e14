/*
 * Keeps, for one world, a map from long positions to runes plus four long-to-int side tables,
 * stored as a component under a fixed key. readData can clear everything and then rebuild the rune
 * map from indexed entries. writeData groups positions by rune. For each rune it writes identifier
 * parts, split positions and side values under one shared index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*

import scala.jdk.CollectionConverters.*
import org.ladysnake.cca.api.v3.component.*
import net.minecraft.class_2960
import net.minecraft.storage.*
import net.minecraft.world.World

private[mica] case class RuneStorage258(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Lookups of absent positions yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage258
  final override given ComponentKey[Concrete] = RuneStorage258.key

  override def readData(c: ReadView): Unit =
    // A true result empties all five maps, so the loaded data replaces the current state rather
    // than merging with it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only the 258 layout can be read; any other value reads nothing
    c.method_71425("c", -1L) match
      case RuneStorage258.shift =>
        for
          // Exactly 258 entries are read. Each v picks the identifier string stored under "p" plus
          // v, and a null parse result skips that entry.
          i <- 0L until RuneStorage258.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          r <- Option(class_2960.method_12829(p))
        do contents.asScala(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach((k, v) => {
      val ns =
        registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"258$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong turns each position into a pair, and its halves fill h and d in matching order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        // The four side values follow the same position order, and null entries are written as 0.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))
      i += 1
    })

private[mica] object RuneStorage258:
  val shift: RuneShift.RuneShift = 258
  given key: ComponentKey[RuneStorage258] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes258"),
    classOf[RuneStorage258]
  )
