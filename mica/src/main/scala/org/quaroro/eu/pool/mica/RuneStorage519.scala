/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps over the same
 * positions, as a registered component that is loaded from and saved to storage views. Loading may
 * first clear every map, then fills contents only when the stored count equals shift. Saving
 * groups positions by rune, leaves out empty runes, and writes one numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{
  Long2IntMap,
  Long2IntOpenHashMap,
  Long2ObjectMap
}

import net.minecraft
import minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage519(
      val world: minecraft.world.World,
      val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
      val heap0: Long2IntMap = new Long2IntOpenHashMap,
      val heap1: Long2IntMap = new Long2IntOpenHashMap,
      val heap2: Long2IntMap = new Long2IntOpenHashMap,
      val heap3: Long2IntMap = new Long2IntOpenHashMap
  ) extends AbstractRuneStorage {
  // Lookups of unknown positions yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage519
  override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage519.key

  override def readData(c: minecraft.storage.ReadView): Unit = {
    // The maps are cleared only when the value under m (fallback true) holds, so a false value
    // merges loaded entries into the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear();
      heap0.clear();
      heap1.clear();
      heap2.clear();
      heap3.clear();
    };
    // Any other count, including the -1 fallback when c is absent, loads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage519.shift =>
        (0L until RuneStorage519.shift).map{ i=>
          val k = c.method_71425("k"+i,0L)
          val v = c.method_71424("v"+i,0)
          val p =
            // The identifier is keyed by the value v that was read, not by the loop index i.
            c.method_71428("p"+v, emptyRuneKey.toString())
          (i, k, v, p)
        }
        .foreach { (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // Option skips a null parse result, leaving that position unchanged.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()
    }
  }

  override def writeData(c: minecraft.storage.WriteView): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap { (_, v) => v } {(k, _) => k} - EmptyRune
    var i = 0
    for((k,v) <- palette) {
      // The identifier is stored split into namespace and path, under keys numbered in palette
      // iteration order.
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("519"+i, ns.method_12836())
      c.method_71469("p" +i, ns.method_12832())
      // unpackLong splits each position into two halves, stored as parallel arrays under h and d.
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Positions missing from a heap map read as fastutil's default 0.
      val (p1,p2) = v.map(x=>((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473("x" +i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" +i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" +i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" +i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i+=1
    }
  }
}
private[mica] object RuneStorage519 {
  /**
   * 519 is the entry count readData expects.
   */
  val shift: RuneShift.RuneShift = 519

  /**
   * A single shared key registered as mica:runes519, which every instance returns as its given
   * key.
   */
  given key: ComponentKey[RuneStorage519] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes519"),
      classOf[RuneStorage519]
    )
}
