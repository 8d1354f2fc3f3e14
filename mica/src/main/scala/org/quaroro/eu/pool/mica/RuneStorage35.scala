package org.quaroro.eu.pool.mica

import Duck.*

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

private[mica] case class RuneStorage35(
  world: World, contents: Long2ObjectMap[Rune] = mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) extends
  AbstractRuneStorage:
  // Unset positions read as EmptyRune rather than null.
  locally { contents.defaultReturnValue(EmptyRune) }

  override type Concrete = RuneStorage35

  final override given ComponentKey[Concrete] = RuneStorage35.key

  override def readData(c: ReadView): Unit =
    val clear = c.method_71433("m", true)
    // When the "m" flag is set, the contents and all four heaps are emptied before loading, so no
    // stale entries remain.
    if(clear) { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear() }
    // Entries load only when the stored "c" value equals shift (35); any other value leaves the
    // maps untouched.
    c.method_71425("c", -1) match
      case RuneStorage35.shift =>
        (0L until RuneStorage35.shift).map( i => {
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach( (_, k, _, p) => {
          // Ids that fail to parse give null and are skipped; otherwise the registry's rune is
          // stored at position k.
          val t = class_2960.method_12829(p)
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        })
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Positions are grouped by rune with EmptyRune dropped, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2],
    // B→[3]}, so empty slots are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach( (k, v) => {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"35$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each position key into two parts, written as the parallel arrays h and
      // d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values follow the same order as h and d, so index j in every array describes one
      // position.
      val (p1, p2) = v.map( k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1
    })

private[mica] object RuneStorage35:
  /**
   * shift is both the tag readData checks and the number of entries it reads.
   */
  val shift: RuneShift.RuneShift = 35
  final given key: ComponentKey[RuneStorage35] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes35"), classOf[RuneStorage35])
