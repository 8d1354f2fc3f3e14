/*
 * Keeps a world's runes by long coordinate, plus four long-to-int side maps, and loads and saves
 * them through a keyed data view. readData may first clear all five maps, then loads only when the
 * stored "c" value matches the shift. writeData groups coordinates by rune and writes each group
 * under a running index. The companion supplies the shift and the component key the instance
 * reports.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

/**
  * Basic operations to quickly access runes of shift 192, as well as IO.
  * @param contents The backing data; a mapping of long coordinates to runes
  * @param world The world to associate with.
  */
private[mica] case class RuneStorage192(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap
                                       ) extends AbstractRuneStorage:
  import Defs.given
  // Missing coordinates read back as EmptyRune rather than null, which writeData relies on when it
  // drops EmptyRune from its palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage192

  override def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so data without it clears all five maps before loading.
    if c.method_71433("m", true) then
      // reset contents
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // The -1 default means data with no "c" entry falls into the no-op case.
    c.method_71425("c", -1) match
      // For each index below the shift, reads coordinate "k"+i and index "v"+i, then the
      // identifier stored under "p" plus that index, defaulting to the empty rune's key.
      case RuneStorage192.shift =>
        (0L until RuneStorage192.shift)
          .map(i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          )
          .foreach((_, k, _, p) =>
            val t = class_2960.method_12829(p)
            // unparseable identifiers are skipped
            Option(t).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
          )
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Contents {1->A, 2->A, 3->B} give palette {A->[1,2], B->[3]}. Each entry then takes index 0
    // or 1 in iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette
      .foreach((k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("192" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1
      )

  override final lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] =
    RuneStorage192.key

private[mica] object RuneStorage192:
  /**
    * The shift level which this storage implementation supports
    */
  val shift: RuneShift.RuneShift = RuneShift(192)

  /**
    * The component key used internally. Use this in signatures instead of explicitly summoning for your type.
    */
  final lazy given key: ComponentKey[RuneStorage192] =
    // Looked up or created once under the "mica" namespace, with the lazy given reusing the
    // result.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes192"), classOf[RuneStorage192])
