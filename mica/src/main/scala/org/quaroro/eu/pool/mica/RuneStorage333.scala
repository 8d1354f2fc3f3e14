/*
 * Holds runes keyed by packed longs, plus four long-to-int side maps, and moves them to and from
 * saved component data. Reading may clear everything first, then loads entries only when the
 * stored count equals the 333 shift; writing groups keys by rune and writes name parts, split keys
 * and side-map values under a per-rune index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage333(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys look up as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage333

  override def readData(c: ReadView): Unit =
    // Clearing is the default when the flag is missing; with it false, loaded entries merge into
    // current contents.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other count, including -1 when the field is absent, leaves contents unchanged.
    c.method_71425("c", -1) match
      case RuneStorage333.shift =>
        val palette =
          for (i <- 0L until RuneStorage333.shift; v = c.method_71424("v" + i, 0))
          yield (
            i,
            c.method_71425("k" + i, 0),
            v,
            c.method_71428("p" + v, emptyRuneKey.toString),
          )
        for (it, k, v, p) <- palette do
          val t = class_2960.method_12829(p)
          // An unparsable name gives null, so that slot is skipped.
          Option(t) foreach {
            r => contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}; EmptyRune entries are not
    // written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("333" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are stored as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage333.key

private[mica] object RuneStorage333:
  import RuneShift.RuneShift
  val shift: RuneShift = 333
  final given key: ComponentKey[RuneStorage333] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes333"), classOf[RuneStorage333])
