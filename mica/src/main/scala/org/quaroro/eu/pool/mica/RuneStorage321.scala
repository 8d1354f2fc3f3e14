/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and registers it
 * as a component under mica:runes321. readData can clear all five maps, then loads entries only
 * when the stored "c" value equals shift. Each loaded identifier is resolved through the rune
 * registry. writeData groups keys by rune and writes, for each rune, its identifier parts, the two
 * halves of every key and the four side-map values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937

import net.minecraft.class_2960
import scala.collection.convert.ImplicitConversions.*

import Duck.*
import RuneShift.RuneShift

private[mica] case class RuneStorage321(world: class_1937, contents: Long2ObjectMap[Rune] = mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap, heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) 
  extends AbstractRuneStorage {
  
  // Looking up an absent key returns EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage321
  override final given ComponentKey[Concrete] = RuneStorage321.key
  override def readData(c: class_11368): Unit =
    // The flag under "m" defaults to true, so all maps are reset before loading unless it is
    // stored as false.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    
    c.method_71425("c", -1L) match
      // This stable-identifier pattern matches only the value 321; any other value, including the
      // default -1, loads nothing.
      case RuneStorage321.shift =>
        for 
          (i, k, v, p) <- (0L until RuneStorage321.shift).map { (i: Long) => 
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            // The identifier key is built from v, not i, so entries with equal v read the same
            // identifier.
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          t = class_2960.method_12829(p) 
          // An identifier that does not parse gives null, and that entry is skipped.
          if t != null
        do contents.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()
  
  override def writeData(c: class_11372): Unit =
    // Turns contents into rune-to-keys and drops empty slots; for example {1->A, 2->A,
    // 3->EmptyRune} gives {A->[1,2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"321$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map { unpackLong }.unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map { (x: java.lang.Long) => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null entries are written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map { case null => 0; case x => x })
      c.method_71473(s"x${i}1", x1.toArray.map { case null => 0; case x => x })
      c.method_71473(s"x${i}2", x2.toArray.map { case null => 0; case x => x })
      c.method_71473(s"x${i}3", x3.toArray.map { case null => 0; case x => x })
      i += 1
}
private[mica] object RuneStorage321 {
  final given key: ComponentKey[RuneStorage321] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes321"), classOf[RuneStorage321])
  
  val shift: RuneShift = 321
}
