/*
 * Keeps, per World, a map from long-packed positions to runes plus four parallel long-to-int
 * tables, and moves them to and from saved data. readData may first wipe all five maps, then loads
 * entries only when the stored count equals shift. writeData groups positions by rune, dropping
 * EmptyRune, and writes one indexed block per rune: its identifier in two parts, the positions
 * split by unpackLong, and the four table values for each position. The companion's key registers
 * the component, and each instance exposes it as its given key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

import Duck.mkMap

private[mica] case class RuneStorage155
( world:World
, contents:Long2ObjectMap[Rune] = mkMap()
, heap0:Long2IntMap = new Long2IntOpenHashMap
, heap1:Long2IntMap = new Long2IntOpenHashMap
, heap2:Long2IntMap = new Long2IntOpenHashMap
, heap3:Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage155
  // Lookups of absent positions yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c:ReadView) : Unit = {
    // The flag under "m" defaults to true, so unless it is stored as false the load replaces all
    // five maps rather than merging into them.
    if (c.method_71433("m", true)) {
      contents.clear();
      heap0.clear();
      heap1.clear();
      heap2.clear();
      heap3.clear();
    }

    ( c.method_71425("c", -1)
    : @unchecked) match {
      // Only a count of exactly 155 is read; any other value, including the -1 default for a
      // missing "c", reads nothing.
      case RuneStorage155.shift =>
        (0L until RuneStorage155.shift)
          .map(i => {
            val k = c.method_71425("k"+i, 0)
            val v = c.method_71424("v"+i, 0)
            (i, k, v, c.method_71428("p"+v, emptyRuneKey.toString))
          })
          .foreach ((i, k, v, p) => {
            val t = Identifier.method_12829(p)
            // A string that fails to parse gives null, and Option skips that index, leaving its
            // position untouched.
            Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
          })
      case _ => ()
    }

  }
  override def writeData(c:WriteView) : Unit = {
    // group positions by rune; one indexed entry per rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each rune takes the next index in palette iteration order, so two runes yield blocks 0 and
    // 1.
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("155"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())
      // Every array here follows the order of v, so entry j of each array describes the same
      // position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })
  }
  final override given ComponentKey[Concrete] = RuneStorage155.key
}

private[mica] object RuneStorage155 {
  val shift : RuneShift.RuneShift = 155
  final given key:ComponentKey[RuneStorage155] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes155"), classOf[RuneStorage155])
}
