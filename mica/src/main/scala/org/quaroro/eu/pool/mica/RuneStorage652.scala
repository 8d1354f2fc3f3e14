/*
 * Keeps a world's table of runes under long keys, plus four long-to-int side tables, and moves it
 * to and from saved data. Loading may first clear every table, then adds runes only when the
 * stored "c" value matches the companion's shift. Saving groups keys by rune and writes each
 * group's identifier, split keys and side-table values as parallel arrays under one index.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

import Defs.given

private[mica] case class RuneStorage652(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Keys that are absent read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage652

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so a missing "m" also empties all five maps and the load replaces
    // the state rather than merging into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the -1 default, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage652.shift =>
        (0L until RuneStorage652.shift)
          .map: i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          .foreach:
            case (i, k, v, p) =>
              val t = class_2960.method_12829(p)
              // Identifiers that fail to parse come back null and are skipped.
              Option(t).foreach: r =>
                contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // rune -> positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach: (k, v) =>
      val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
      c.method_71469("652" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // The heap lookups below walk v in this same order, so index j in all six arrays describes
      // one key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map { k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage652.key
}

private[mica] object RuneStorage652:
  val shift: RuneShift.RuneShift = RuneShift(652)
  /**
   * Registered once under "mica:runes652", and every instance's given key resolves to it.
   */
  final lazy given key: ComponentKey[RuneStorage652] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes652"), classOf[RuneStorage652])
