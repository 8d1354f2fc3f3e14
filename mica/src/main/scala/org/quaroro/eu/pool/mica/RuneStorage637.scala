/*
 * Keeps a map from long keys to Rune values, plus four long-to-int maps, as a component found
 * through RuneStorage637.key. readData can clear all five maps, then loads entries only when the
 * value read under "c" equals shift. Each loaded entry resolves a stored identifier string through
 * the Rune registry. writeData groups keys by rune and writes each rune's identifier parts, split
 * keys and four heap values under keys numbered by a running counter.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.world.World

private[mica] case class RuneStorage637(
    world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Concrete type alias
  override type Concrete = RuneStorage637
  final override lazy given ComponentKey[Concrete] = RuneStorage637.key
  // Positions without an entry read as EmptyRune
  contents.defaultReturnValue(EmptyRune)
  // NBT I/O
  override def readData(c: ReadView): Unit = {
    if c.method_71433("m", true) then {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    val count: Long = c.method_71425("c", -1L);
    count match
      // Only a count equal to shift (637) loads anything; any other value, including the -1L
      // default, leaves the maps as they are.
      case RuneStorage637.shift =>
        val context = 
          (0L until RuneStorage637.shift).map: i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
        context.foreach:
          case (i, k, v, p) =>
            val t = net.minecraft.class_2960.method_12829(p)
            // A null result from identifier parsing skips that entry.
            Option(t).foreach: r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  }
  override def writeData(c: WriteView): Unit = {
    // Inverts the map: keys 5 and 9 holding rune A give A -> [5, 9], and EmptyRune's group is left
    // out.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("637" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong gives a pair per key, so h and l stay aligned with v by index.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // A null heap value is written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
  }
private[mica] object RuneStorage637:
  val shift: RuneShift = 637
  final lazy given key: ComponentKey[RuneStorage637] = 
    ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica", "runes637"), classOf[RuneStorage637])
