/*
 * Keeps a per-world component that maps long keys to runes, plus four long-to-int side maps keyed
 * the same way. writeData groups the non-empty runes by rune and writes, for each group, the
 * rune's registry identifier, its keys split by unpackLong and the four side-map values in key
 * order. readData loads stored data only when its "c" entry equals shift, and resolves each stored
 * identifier through the registry.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage72(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage72
  override given ComponentKey[Concrete] = RuneStorage72.key

  // Absent keys read as EmptyRune, so writeData can leave EmptyRune out of the palette and it
  // still reads back the same.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // Clearing is the default; when "m" is stored as false, loaded entries merge into the current
    // maps.
    if (c.method_71433("m", true))
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any "c" value other than shift, including the -1 default when the entry is missing, leaves
    // the maps as they are.
    c.method_71425("c", -1) match
      case RuneStorage72.shift =>
        for
          i <- 0L until RuneStorage72.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do Option(Identifier.method_12829(p)).foreach: r =>
          contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] =
      contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"72$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Each key becomes an h and a d entry at the same position, so these arrays line up index
      // for index with the four x arrays below.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) =
        v.map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
  end writeData
end RuneStorage72

private[mica] object RuneStorage72:
  val shift: RuneShift.RuneShift = RuneShift(72)
  given key: ComponentKey[RuneStorage72] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes72"),
      classOf[RuneStorage72],
    )
