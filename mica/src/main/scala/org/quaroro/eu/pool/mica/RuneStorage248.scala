/*
 * Keeps a world's long-keyed map of runes and four long-to-int tables as a component registered
 * under the companion's key. Reading may clear all five maps, then loads numbered entries only
 * when the stored "c" equals shift. Writing groups keys by rune and saves each rune's identifier,
 * split keys and table values.
 */
package org.quaroro.eu.pool.mica

import _root_.net.minecraft.{
  class_11368 => ReadView,
  class_11372 => WriteView
}

import _root_.net.minecraft.class_2960
import _root_.net.minecraft.class_1937

import _root_.org.ladysnake.cca.api.v3.component.ComponentKey
import _root_.org.ladysnake.cca.api.v3.component.ComponentRegistry

import _root_.scala.jdk.CollectionConverters._

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage248(

  world: class_1937,

  contents: Long2ObjectMap[Rune] = Duck.mkMap(),

  heap0: Long2IntMap = new Long2IntOpenHashMap,

  heap1: Long2IntMap = new Long2IntOpenHashMap,

  heap2: Long2IntMap = new Long2IntOpenHashMap,

  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage
{
  override type Concrete = RuneStorage248

  override given ComponentKey[Concrete] = RuneStorage248.key

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // "m" defaults to true, so the maps are cleared unless the data stores false; with false,
    // loaded entries merge into existing ones.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // Visits indices 0 to 247; index i reads key "k"+i and index "v"+i, then identifier "p"+v, so
    // keys can share one identifier. Unparsable identifiers are skipped.
    def go(i: Long): Unit =
      if i < RuneStorage248.shift then
        val k = c.method_71425("k" + i, 0L)
        val v = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString)
        val e = class_2960.method_12829(p)
        if e != null then
          contents.asScala(k) = byHavingRegistry[Rune].method_63535(e)
        go(i + 1)

    // Any other format version is ignored
    c.method_71425("c", -1L) match
      case RuneStorage248.shift => go(0)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents; for example {1→A, 2→A, 3→B} gives {A→(1,2), B→(3)}.
    val palette = contents.asScala.groupMap(_(1))(_(0)) - EmptyRune

    // At this point, the keys of palette are the runes, and the values are the coordinates with that rune
    var i = 0
    // i numbers runes in iteration order, so one suffix ties together all arrays of one rune.
    palette.foreach((k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("248" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Missing heap entries are stored as 0
      c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    )
}

/** @see AbstractRuneStorage */
private[mica] object RuneStorage248:
  /**
   * Bounds the loop in readData and is the only accepted "c" value.
   */
  val shift: RuneShift.RuneShift = 248

  given key: ComponentKey[RuneStorage248] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes248"),
    classOf[RuneStorage248]
  )
