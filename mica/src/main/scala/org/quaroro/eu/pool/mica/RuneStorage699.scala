/*
 * Keeps a per-world map from packed long positions to runes, plus four position-keyed int maps,
 * and moves them through storage read and write views under the component key in the companion.
 * readData clears every map when flag "m" is true (its default), then fills contents only when "c"
 * equals shift. writeData writes one indexed group of arrays per non-empty rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960.method_12829
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import scala.collection.immutable

private[mica] case class RuneStorage699(world: World, contents: Long2ObjectMap[Rune] =Duck.mkMap(), heap0: Long2IntMap =new Long2IntOpenHashMap(), heap1: Long2IntMap =new Long2IntOpenHashMap(), heap2: Long2IntMap =new Long2IntOpenHashMap(), heap3: Long2IntMap =new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  import net.minecraft.storage.{ReadView as StorageView, WriteView as WriteView}
  override type Concrete = RuneStorage699
  override def readData(c: StorageView) : Unit =
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    else ()

    // Any other value, including the -1 default when "c" is missing, leaves contents untouched.
    c.method_71425("c",-1) match
    case RuneStorage699.shift =>
      for
        i <- 0L until RuneStorage699.shift
        k = c.method_71425("k"+i,0)
        v = c.method_71424("v"+i,0)
        p = c.method_71428("p"+v,emptyRuneKey.toString)
        // Strings that yield a null identifier are skipped rather than stored.
        r <- Option(method_12829(p))
      do contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)
    case _ => ()

  override def writeData(c: WriteView) : Unit =
    // packed positions grouped by rune, empty runes left out
    val palette: immutable.Map[Rune, collection.mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    // Runes are numbered in palette order, and keys are built by string concatenation, so rune 0
    // gets "6990", "p0", "h0", "d0" and "x00" to "x03".
    var i: Int = 0
    palette.foreach{(k,v) =>
      val ns: net.minecraft.class_2960 = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469("699" + i,ns.method_12836)
      c.method_71469("p" + i,ns.method_12832)

      // Each position splits into two halves, written as parallel arrays in the same order as the
      // heap arrays.
      val (h,l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i,h.toArray)
      c.method_71473("d" + i,l.toArray)

      // the four heap values of every position, one array per heap; missing values become 0
      val (p1,p2) = v.map{m => ((heap0(m),heap1(m)),(heap2(m),heap3(m)))}.unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473("x" + i + 0,x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + 1,x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + 2,x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + 3,x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }
  final override given ComponentKey[Concrete] = RuneStorage699.key
private[mica] object RuneStorage699:
  /**
   * Both the marker readData expects under "c" and the number of entries it reads.
   */
  val shift: RuneShift.RuneShift = 699
  final given key: ComponentKey[RuneStorage699] =
    ComponentRegistry.getOrCreate(net.minecraft.class_2960.method_60655("mica","runes699"),classOf[RuneStorage699])
