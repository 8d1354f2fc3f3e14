/*
 * Loads and saves a per-world component that maps long keys to Rune values, plus four long-to-int
 * side maps, through ReadView and WriteView. readData can clear all five maps and then fill
 * contents from indexed entries. writeData groups the keys by rune and writes one indexed block
 * per distinct non-empty rune. The companion holds the component key and the expected entry count.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.Duck.mkMap

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage710(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  import AbstractRuneStorage.*
  import RuneShift.RuneShift

  // A missing key looks up as EmptyRune, not null. writeData also drops EmptyRune when it builds
  // its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage710
  override def readData(c: ReadView): Unit = {
    // When the "m" flag is true or absent, all five maps are emptied before loading, so stale
    // entries are not kept.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing count reads as -1, so nothing is loaded unless the stored count equals shift.
    c.method_71425("c", -1L) match
      // With a stored count of 710, indices 0 to 709 are read. Any id that fails to parse gives
      // null, and Option skips that entry.
      case RuneStorage710.shift =>
        (0L until RuneStorage710.shift)
          .map(i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          )
          .foreach((i, k, v, p) =>
            val id = class_2960.method_12829(p)
            Option(id).foreach(r =>
              contents.put(k, byHavingRegistry.method_63535(r))
              ))
      case _ => ()
  }
  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    // Each distinct rune gets its own suffix number, in the palette map's iteration order.
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("710" + i.toString, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(x=>((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x"+i+"0", x0.toArray.map(v=>if(v eq null) 0 else v))
      c.method_71473("x" + i + "1", x1.toArray.map(v=>if(v eq null) 0 else v))
      c.method_71473("x" + i + "2", x2.toArray.map(v=>if(v eq null) 0 else v))
      c.method_71473("x" + i + "3", x3.toArray.map(v=>if(v eq null) 0 else v))
      i += 1
    )
  }

  override given ComponentKey[Concrete] = RuneStorage710.key
}

private[mica] object RuneStorage710 {
  import RuneShift.RuneShift
  val shift: RuneShift = 710

  /**
   * The key is registered under the id mica:runes710.
   */
  given key: ComponentKey[RuneStorage710] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes710"), classOf[RuneStorage710])
}
