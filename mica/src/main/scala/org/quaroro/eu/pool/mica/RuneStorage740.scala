/*
 * Holds a world's runes keyed by packed long positions, plus four integer maps per position, and
 * moves them to and from save views as a component. Reading may clear everything, then fills runes
 * from numbered entries; writing groups positions by rune and emits one numbered set of arrays per
 * rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.`ComponentKey`
import org.ladysnake.cca.api.v3.component.`ComponentRegistry`

private[mica] case class RuneStorage740(val world: World
, val contents: Long2ObjectMap[Rune] = Duck.mkMap()
, val heap0: Long2IntMap = new Long2IntOpenHashMap()
, val heap1: Long2IntMap = new Long2IntOpenHashMap()
, val heap2: Long2IntMap = new Long2IntOpenHashMap()
, val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage740

  override def readData(c: ReadView): Unit = {
    // The "m" flag defaults to true, so a view without it still wipes all five maps before
    // loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count of 740 is handled; any other value, including the -1 fallback, reads
    // nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage740.shift =>
        val entries = for (i <- (0L until RuneStorage740.shift)) yield {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The path key is indexed by the stored value v, not by i; without an entry it falls
          // back to the empty rune's id.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }
        for { (_, k, _, p) <- entries } {
          // Option drops a null parse result, leaving that position unchanged.
          Option(Identifier.method_12829(p)).foreach { r =>
            this.contents(k) = summon[MutableRegistry[Rune]].method_63535(r)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty cells left out
    val  palette = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for { (k, v) <- palette } {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("740" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473( "h" + i,h.toArray)
      c.method_71473( "d" + i, l.toArray)
      // A position missing from a heap map writes that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip 
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage740.key
}

private[mica] object RuneStorage740 {
  val shift = RuneShift(740)

  final lazy given key: ComponentKey[RuneStorage740] = {
    // Fetches or creates the component key "mica:runes740" for this class, deferred by the lazy
    // given until first use.
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes740"), classOf[RuneStorage740])
  }
}
