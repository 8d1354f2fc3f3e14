/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, as a component registered under the key built in the companion object. readData
 * rebuilds the rune map from indexed "k", "v" and "p" entries. writeData groups positions by rune
 * and writes one indexed block per rune, numbered by a running counter i.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.*

private[mica] case class RuneStorage681(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Lookups of absent positions yield EmptyRune, which writeData drops from the palette, so empty
  // slots are never written.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage681
  override def readData(c: ReadView): Unit =
    // The maps are cleared only when this flag reads true; otherwise loaded entries are added on
    // top of what they already hold.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1L) match
      // Entries are read only when the stored "c" value matches shift; any other value, including
      // the default -1, leaves the maps unchanged.
      case RuneStorage681.shift =>
        (0L until RuneStorage681.shift).map: i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (_, k, _, p) =>
          val t = Identifier.method_12829(p)
          // Strings that don't parse to an Identifier come back null and are skipped, so no rune
          // is inserted for them.
          Option(t).foreach: p =>
            contents.update(k, byHavingRegistry[Rune].method_63535(p))
      case _ => ()
  // Groups positions by rune and writes each palette entry with its positions and heap values
  override def writeData(c: WriteView): Unit =
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("681" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each packed position is split into two halves, written as parallel arrays under "h" and
      // "d".
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map: x =>
        ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))
      .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Missing heap values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage681.key

private[mica] object RuneStorage681:
  val shift: RuneShift = RuneShift(681)
  given key: ComponentKey[RuneStorage681] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes681"), classOf[RuneStorage681])
