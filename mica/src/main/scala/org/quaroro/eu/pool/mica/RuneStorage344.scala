/*
 * A world component that maps packed long positions to runes, alongside four long-to-int maps
 * keyed by the same positions. Reading may first clear every map, then fills positions only when
 * the stored count "c" equals shift. Writing groups positions by rune and emits, for each group,
 * the rune's identifier, the positions split by unpackLong into two arrays, and the four heap
 * values per position.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage344(
 world: World,
 contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
 heap0: Long2IntMap = new Long2IntOpenHashMap(),
 heap1: Long2IntMap = new Long2IntOpenHashMap(),
 heap2: Long2IntMap = new Long2IntOpenHashMap(),
 heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent positions look up as EmptyRune instead of null, which is why writeData can drop that
  // one group to skip empty slots.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage344
  override def readData(c: ReadView): Unit = {
    // With true passed as the default for "m", all five maps are cleared first, so the read
    // replaces the contents rather than merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    (c.method_71425("c", -1L): @unchecked) match
      // Only a count of 344 is handled; any other value, including the -1 default, reads
      // nothing.
      case RuneStorage344.shift =>
        (0L until RuneStorage344.shift)
          .map(i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            
            (i, k, v, p)
          )
          .foreach((_, k, v, p) =>
            Option(class_2960.method_12829(p)).foreach(rune => contents.asScala(k) = byHavingRegistry[Rune].method_63535(rune))
          )
      case _ => ()
  }
  
  override def writeData(c: WriteView): Unit = {
    // Positions grouped by rune, empty runes left out
    val palette =
      // Turns position-to-rune into rune-to-positions, so each distinct rune is written once with
      // all its positions.
      contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    
    // One counter suffixes every key of a group: the second rune writes "p1", "h1", "d1" and "x10"
    // through "x13".
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("344" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // Null heap values are written as 0.
      c.method_71473("x" + i + "0", x01.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x11.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x21.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x31.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
  }
  
  override final given ComponentKey[Concrete] = RuneStorage344.key

private[mica] object RuneStorage344:
  
  import RuneShift.*
  
  /**
   * readData matches the stored count against this value.
   */
  val shift: RuneShift = 344
  
  final given key: ComponentKey[RuneStorage344] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes344"), classOf[RuneStorage344])
