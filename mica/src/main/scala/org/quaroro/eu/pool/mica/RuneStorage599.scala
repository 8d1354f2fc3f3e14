/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and registers it as a component under "mica:runes599". readData can clear every map,
 * then fills contents only when the "c" value equals shift. writeData groups positions by rune and
 * writes one numbered set of entries per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions._

private[mica] case class RuneStorage599(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap)
    extends AbstractRuneStorage {
  // positions without an entry read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage599
  override def readData(c: ReadView): Unit = {
    // When the call on "m" returns true, all five maps are emptied first; otherwise loaded entries
    // overwrite matching keys and leave the rest.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored "c" equal to shift (599) loads anything; any other value leaves the maps
    // unchanged.
    c.method_71425("c", -1L) match {
      case RuneStorage599.shift =>
        for {
          // Exactly 599 slots are read, i from 0 to 598, each with a position k and an index v
          // whose "p" entry names the rune.
          i <- 0L until RuneStorage599.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          val t = Identifier.method_12829(p)
          // Option skips a slot whose identifier parses to null, so no entry is stored for it.
          Option(t).foreach(r => contents(k) = summon[MutableRegistry[Rune]].method_63535(r))
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to positions with EmptyRune dropped; two positions holding one
    // rune give a single palette entry listing both.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    for (((k, v), i) <- palette.zipWithIndex) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("599" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are taken in the same order as v, so the four "x" arrays line up with "h" and
      // "d"; a missing key yields that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage599.key
}

private[mica] object RuneStorage599 {
  val shift: RuneShift = 599
  final lazy given key: ComponentKey[RuneStorage599] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes599"), classOf[RuneStorage599])
}
