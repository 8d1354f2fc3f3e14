/*
 * Serializes a world's rune placements to and from tag-style data for a component registered under
 * "mica:runes700". Runes are kept in a map keyed by position longs, with four int maps holding
 * extra values per position. readData optionally clears all maps, then loads entries only when the
 * stored "c" value equals the shift constant. writeData groups positions by rune and writes one
 * indexed set of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

/**
 * The contents keys are position longs; heap0 to heap3 are indexed by the same keys.
 */
private[mica] case class RuneStorage700(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()
                                          ) extends AbstractRuneStorage:
  // Looking up an absent position yields EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override given ComponentKey[Concrete] = RuneStorage700.key
  override type Concrete = RuneStorage700
  override def readData(c: class_11368): Unit =
    // "m" defaults to true, so data without the flag replaces the current state, while false
    // merges into it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" reads as -1, so only a stored value equal to shift loads anything.
    c.method_71425("c", -1L) match
      case RuneStorage700.shift =>
        val data =
          for i <- 0L until RuneStorage700.shift yield
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The rune id is found through index v, not i.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        data
          .foreach:
            case (i, k, v, p) =>
              val t = class_2960.method_12829(p)
              // Option turns a null from an unparsable id into a skipped entry.
              Option(t)
                .foreach: t =>
                  contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
  override def writeData(c: class_11372): Unit =
    // positions grouped by rune; empty runes are not written
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette
      .foreach: (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("700" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // unpackLong splits each position into two ints, written as parallel arrays in the order
        // of v.
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x01, x11) = p1.unzip
        val (x21, x31) = p2.unzip
        // A position absent from a heap gives null, written as 0.
        c.method_71473("x" + i + "0", x01.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "1", x11.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "2", x21.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "3", x31.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1
private[mica] object RuneStorage700:
  val shift: RuneShift.RuneShift = RuneShift(700)
  given key: ComponentKey[RuneStorage700] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes700"), classOf[RuneStorage700])
