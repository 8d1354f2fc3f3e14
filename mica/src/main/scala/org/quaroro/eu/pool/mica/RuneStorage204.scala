/*
 * Keeps a world-bound map from packed long positions to runes, plus four long-to-int side tables
 * keyed by the same positions, and persists it as a component. readData may first wipe all five
 * maps, then loads entries only when the stored count field equals the 204 shift. writeData groups
 * positions by rune and writes each rune's identifier, its split positions and their four
 * side-table values in matching order.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage204(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage204

  // positions without an entry read back as the empty rune
  contents.defaultReturnValue(EmptyRune)

  override final lazy given ComponentKey[Concrete] = RuneStorage204.key

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so a record that lacks it replaces the current state instead of
    // merging into it.
    if c.method_71433("m", true) then
      this.contents.clear
      this.heap0.clear
      this.heap1.clear
      this.heap2.clear
      this.heap3.clear
    // Any other value, including the -1 default when the field is absent, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage204.shift =>
        0l.until(RuneStorage204.shift)
          .map: i =>
            val k = c.method_71425("k" + i, 0l)
            val v = c.method_71424("v" + i, 0 )
            // The rune id is looked up through each entry's v value, falling back to the empty
            // rune's key.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            // A null parse result becomes None, so that entry leaves contents unchanged.
            Option(class_2960.method_12829(p)).foreach: r =>
              this.contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, the empty rune is not stored
    val palette = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("204" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // All arrays follow v's order, so index j in h, d and each x array describes the same
      // position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + 0, x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + 1, x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + 2, x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + 3, x3.toArray.map(x => if x == null then 0 else x))
      // The counter gives each rune its own key suffix, e.g. the second rune writes p1, h1, d1 and
      // x10 through x13.
      i += 1

private[mica] object RuneStorage204:

  val shift: RuneShift.RuneShift = RuneShift(204)

  final lazy given key: ComponentKey[RuneStorage204] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes204"), classOf[RuneStorage204])
