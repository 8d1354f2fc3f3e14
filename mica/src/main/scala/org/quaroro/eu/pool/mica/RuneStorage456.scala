/*
 * Keeps runes keyed by long values, plus four long-to-int side maps, for one world, and moves them
 * to and from save views. Reading may clear all five maps, then loads indexed entries only when
 * the stored count equals shift. Writing groups keys by rune and writes one numbered block per
 * rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import scala.collection.mutable
import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

/** Rune storage, 456 variant.
 */
private[mica] case class RuneStorage456(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  // These heaps are encoded along with contents' keys. See below.
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage456

  final override given ComponentKey[Concrete] = RuneStorage456.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without "m" still clears every map before loading.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    def readEntry(i: Long) =
      val k = c.method_71425(s"k${i}", 0)
      val v = c.method_71424(s"v${i}", 0)
      // The identifier is found by the entry's v value, not its index, so several entries can
      // share one.
      val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
      (i, k, v, p)

    def storeEntry(x: (Long, Long, Int, String)) =
      val (i, k, v, p) = x
      val t = class_2960.method_12829(p)
      // A null parse result skips that entry.
      Option(t).foreach { r => 
        contents.update(k, byHavingRegistry[Rune].method_63535(r))
      }

    // A missing count gives -1; any value other than shift loads nothing and leaves the maps
    // untouched.
    c.method_71425("c", -1) match
    case RuneStorage456.shift =>
      (0L until RuneStorage456.shift)
          .map(readEntry)
          .foreach(storeEntry)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // Example: keys 5 and 9 on rune A and 7 on rune B give {A -> [5, 9], B -> [7]}, and the
    // EmptyRune group is dropped.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    def go(kv: (Rune, mutable.Iterable[java.lang.Long])): Unit =
      val (k, v) = kv
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("456" + i, ns.method_12836)
      c.method_71469(s"p" + i, ns.method_12832)
      val (h, l) = v.map { x => 
        unpackLong(x)
      }.unzip
      c.method_71473(s"h" + i, h.toArray)
      c.method_71473(s"d" + i, l.toArray)

      val (p1, p2) = v.map { x => 
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap values are written as 0
      c.method_71473(s"x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // The index advances once per rune, so each rune's keys get their own suffix.
      i += 1
    palette.foreach(go)

private[mica] object RuneStorage456:
  val shift: RuneShift = 456

  /**
   * getOrCreate returns the key registered under this identifier, creating it on first use.
   */
  final given key: ComponentKey[RuneStorage456] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes456"), classOf[RuneStorage456])
