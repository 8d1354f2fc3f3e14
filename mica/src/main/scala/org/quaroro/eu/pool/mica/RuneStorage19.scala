/*
 * Keeps a map from long keys to runes, plus four long-to-int side tables, as a registered
 * component. readData clears all five maps when flag "m" is true or absent, then loads runes only
 * when marker "c" equals 19. writeData groups keys by rune and writes one indexed block per
 * distinct rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs

private[mica] case class RuneStorage19(
  world: World,
  contents: longs.Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: longs.Long2IntMap = longs.Long2IntOpenHashMap(),
  heap1: longs.Long2IntMap = longs.Long2IntOpenHashMap(),
  heap2: longs.Long2IntMap = longs.Long2IntOpenHashMap(),
  heap3: longs.Long2IntMap = longs.Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage19
  // Absent keys read as EmptyRune, which writeData drops, so empty slots are never written.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c.method_71425("c", -1L): @annotation.switch) match
    case RuneStorage19.shift =>
      for
        (i, k, v, p) <- (0L until RuneStorage19.shift)
          .map { i =>
            val k = c.method_71425(s"k${i}", 0L)
            val v = c.method_71424(s"v${i}", 0)
            // The name is read under "p" plus the value v, not the loop index i.
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString())
            (i, k, v, p)
          }
        t = class_2960.method_12829(p)
        // Names that parse to null are skipped.
        r <- Option(t)
      do
        contents(k) = byHavingRegistry[Rune].method_63535(r)
    case _ => ()
  override def writeData(c: WriteView): Unit =
    // E.g. contents {5->A, 9->A, 7->B} gives palette {A->[5,9], B->[7]}, so each rune is written
    // once with all its keys.
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("19" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // A key missing from a heap map reads as that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  final override given ComponentKey[Concrete] = RuneStorage19.key

private[mica] object RuneStorage19:
  val shift = 19: RuneShift.RuneShift
  final given key: ComponentKey[RuneStorage19] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes19"), classOf[RuneStorage19])
