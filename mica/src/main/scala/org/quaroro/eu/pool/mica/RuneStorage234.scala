/*
 * Keeps a rune per long key plus four per-key int tables, as a component registered under the
 * companion's key. readData may wipe every map, then loads entries only when the stored count
 * matches shift. writeData groups keys by rune and writes one palette slot per distinct rune, with
 * its keys and table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage234(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()
                                       ) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage234

  final override given ComponentKey[Concrete] = RuneStorage234.key

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data without it replaces the current state instead of merging
    // into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other count, including the -1 default for a missing field, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage234.shift =>
        val entries = for i <- 0L until RuneStorage234.shift yield
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString) //rune id of palette entry v
          (i, k, v, p)
        for case (_, k, v, p) <- entries do
          val t = class_2960.method_12829(p)
          // A null parse result is skipped by Option, leaving that key unset.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}; EmptyRune keys are
    // never saved.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune //invert contents
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage234.shift}$i", ns.method_12836()) //namespace
      c.method_71469(s"p$i", ns.method_12832()) //name
      // Index j in h, d and each x array always describes the same key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
      // Palette slots are numbered 0, 1, 2… in iteration order.
      i += 1
  }

private[mica] object RuneStorage234:
  val shift: RuneShift.RuneShift = RuneShift(234)
  given key: ComponentKey[RuneStorage234] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes234"), classOf[RuneStorage234])
