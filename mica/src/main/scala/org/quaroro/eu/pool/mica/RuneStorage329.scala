/*
 * Holds a world's runes keyed by long positions, plus four long-to-int maps, and reads and writes
 * them through a view. readData can clear everything, then loads entries only when the stored "c"
 * value matches the companion's shift. writeData groups positions by rune into a palette and
 * writes each rune's id, split keys and heap values under index-suffixed names. The companion
 * supplies the component key that the class's given exposes.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage329(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage329
  // Missing keys now yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      // Matching a stable identifier compares with equality, so any other value, including the -1
      // default, loads nothing.
      case RuneStorage329.shift =>
        val entries = (0L until RuneStorage329.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)

        entries.foreach: (i, k, v, p) =>
          val t = Identifier.method_12829(p)
          // A null identifier is skipped, leaving that key's previous rune in place.
          Option(t).foreach(r => contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r)))
        ()
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {1→A, 2→A, 3→B} becomes A→[1,2] and B→[3]; empty slots are dropped.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    // Counts palette entries so each rune's fields get a distinct suffix.
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"329$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        // Each position adds one value per heap, in the same order as the h and d arrays.
        val (p1, p2) = v.map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

  final override given ComponentKey[Concrete] = RuneStorage329.key

end RuneStorage329

private[mica] object RuneStorage329:
  val shift = RuneShift(329)

  given key: ComponentKey[RuneStorage329] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes329"),
      classOf[RuneStorage329]
    )
