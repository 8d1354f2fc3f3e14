/*
 * Stores, as a world component, a map from packed coordinates to runes plus four integer maps
 * keyed by the same coordinates. readData may first clear all five maps, then loads entries only
 * when the stored "c" value equals the companion's shift, resolving each stored identifier through
 * the rune registry. writeData groups positions by rune into a palette and writes each rune's
 * identifier, its positions' unpacked halves and their heap values as arrays sharing one palette
 * index. The companion holds the shift and the registered component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import it.unimi.dsi.fastutil.longs.Long2IntMap

/**
  * 745-scale rune CCA component implementation
  * 
  * @param world Minecraft world
  * @param contents packed coordinate -> rune type mapping
  */
private[mica] case class RuneStorage745(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap())
                           extends AbstractRuneStorage {
  // A coordinate with no entry reads as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage745

  override def readData(c: class_11368): Unit = 
    // A missing "m" flag defaults to true, so stored data replaces every map; only an explicit
    // false merges into existing entries.
    if c.method_71433("m", true) then // method_71433 = "get boolean"
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    // A missing "c" reads as -1; any value other than the shift loads nothing, leaving the maps
    // cleared or unchanged.
    c.method_71425("c", -1L) match 
      case RuneStorage745.shift =>
        for {
          (i, k, v, p) <- (0L until RuneStorage745.shift).map(i =>
                                          val k = c.method_71425("k" + i, 0L) // method_71425 = "get long"
                                          val v = c.method_71424("v" + i, 0) // method_71424 = "get int"
                                          val p = c.method_71428("p" + v, emptyRuneKey.toString()) // method_71428 = "get string"
                                          (i, k, v, p)
                                          )
          // An identifier that fails to parse gives null, which Option turns into None, so that
          // entry is skipped.
          t <- Option(class_2960.method_12829(p))
        } contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
    

  override def writeData(c: class_11372): Unit = 
    // Grouping by rune yields rune to positions, so each rune appears once; dropping EmptyRune
    // keeps unset positions out of the output.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune // trick to make keys unique
    
    // Every key written for one rune shares this index, so its arrays line up with its identifier.
    var i = 0
    palette foreach ((k, v) => 
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("745" + i, ns.method_12836()) // method_71469 = "put string"
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray) // method_71473 = "put intarray"
      c.method_71473("d" + i, l.toArray)
      // heap values of each position, written as four parallel arrays
      val (p1, p2) = v.map(i => ((heap0(i), heap1(i)), (heap2(i), heap3(i)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    )

  final override given ComponentKey[Concrete] = RuneStorage745.key
}

private[mica] object RuneStorage745 {
  val shift: RuneShift.RuneShift = RuneShift(745)
  final given key: ComponentKey[RuneStorage745] = 
    // getOrCreate returns the existing key if the identifier mica:runes745 is already registered.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes745"),
                                  classOf[RuneStorage745])
}
