package org.quaroro.eu.pool.mica

import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*
import net.minecraft.*
import net.minecraft.class_2960 as ResourceLocation
import it.unimi.dsi.fastutil.longs.*
import scala.collection.convert.ImplicitConversions.*
import storage.*

import RuneShift.*, Duck.mkMap

/** rune storage made of a fastutil Long2ObjectMap of runes and 4
  * fastutil Long2IntMaps, all keyed by packed longs.
  */
private[mica] case class RuneStorage446(
  override val world:    World,
  override val contents: Long2ObjectMap[Rune] = mkMap(),
  override val heap0:    Long2IntMap = new Long2IntOpenHashMap,
  override val heap1:    Long2IntMap = new Long2IntOpenHashMap,
  override val heap2:    Long2IntMap = new Long2IntOpenHashMap,
  override val heap3:    Long2IntMap = new Long2IntOpenHashMap)
 extends AbstractRuneStorage:
 // Lookups of an absent position return EmptyRune instead of null, so callers never see a missing
 // rune.
 contents.defaultReturnValue(EmptyRune)

 /** the concrete storage type and its component key. */
 override type Concrete = RuneStorage446
 final override lazy given ComponentKey[Concrete] = RuneStorage446.key

 /** this is the load side of the codec. `c` is the read view. */
 override def readData(c: ReadView): Unit =
  if c.method_71433("m", true) 
  then // everything is cleared unless "m" is false
   contents.clear
   heap0.clear
   heap1.clear
   heap2.clear
   heap3.clear
  // Only a count of exactly 446 is read; any other value, including the -1 default for a missing
  // key, falls to the default case and reads nothing.
  c.method_71425("c", -1L) match 
   case RuneStorage446.shift => 
    // the "c" key encodes object count.
    (0L until RuneStorage446.shift)
     .map { i =>
      val k = c.method_71425("k" + i, 0L) // position key
      val v = c.method_71424("v" + i, 0)  // index in the stored palette
      val p = c.method_71428("p" + v, emptyRuneKey.toString)
      (i, k, v, p)
     }
     .foreach {
      case (i, k, v, p) => 
       // the heaps and `i` are not read back
       Option(ResourceLocation.method_12829(p)).foreach: r => 
        contents(k) = byHavingRegistry.method_63535(r)
     }
   case _ => ()

 /** this is how this class encodes its data. the 'palette' part in
   * this method groups the stored positions by their rune.
   */
 override def writeData(c: WriteView): Unit = 
  // we do not serialise the whole map. instead we only take the
  // entries with non-empty data, and build a reverse map from these.
  // the other entries have EmptyRunes which shall be skipped.
  // 
  // a `groupMap` differs from a groupBy `mapValue` in that the
  // latter would return map values what are still entries. we want
  // only the keys here. so, groupMap it is.
  val palette = contents.groupMap(_._2)(_._1) - EmptyRune
  // One suffix per rune group, so each group's h, d and x arrays share the same index.
  var i = 0
  palette.foreach:
   case (k, v) =>
    val ns = registryFor(byHavingRegistry).method_10221(k)
    c.method_71469("446" + i, ns.method_12836)
    c.method_71469("p" + i, ns.method_12832)
    // positions go to h/d, heap values to x<i>0 .. x<i>3
    val (h, l) = v.map(x => unpackLong(x)).unzip
    c.method_71473("h" + i, h.toArray)
    c.method_71473("d" + i, l.toArray)
    val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
    val (x0, x1) = p1.unzip
    val (x2, x3) = p2.unzip
    // missing heap entries are written as 0
    c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
    c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
    c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
    c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
    i += 1

private[mica] object RuneStorage446:
 val shift: RuneShift = 446
 /**
  * Lazy, so the component key is created on first use and shared by every instance through the
  * given above.
  */
 final lazy given key: ComponentKey[RuneStorage446] = ComponentRegistry
  .getOrCreate(ResourceLocation.method_60655("mica", "runes446"),
               classOf[RuneStorage446])
end RuneStorage446
