/*
 * Keeps, for one world, a map from packed long positions to runes, plus four int maps keyed by the
 * same positions, and reads and writes them as a component. readData may first clear every map,
 * then loads runes only when the stored count equals the companion's shift. writeData groups
 * positions by rune and writes, for each rune, its id strings, its split positions and its four
 * heap values. Lookups of missing positions give the empty rune.
 */
package org.quaroro.eu.pool.mica

import _root_.it.unimi.dsi.fastutil.longs.Long2IntMap
import _root_.it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import _root_.it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage503(world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  override type Concrete = RuneStorage503

  override final lazy given ComponentKey[Concrete] = RuneStorage503.key

  // Absent positions then read as EmptyRune instead of null, and writeData drops EmptyRune from
  // its palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368) =
    // Flag "m" defaults to true, so data that lacks it replaces the current contents rather than
    // merging with them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val count = c.method_71425("c", -1L)

    count match
      // Only a count equal to shift (503) loads anything, and then exactly 503 k/v pairs are read;
      // each id string is looked up under "p" followed by the v just read.
      case RuneStorage503.shift =>
        (0L until RuneStorage503.shift).map(i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        ) foreach:
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // An id string that does not parse gives null, and that entry is skipped.
            Option(t).foreach(r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
            )
      case _ => ()

  override def writeData(c: class_11372) =
    // positions grouped by rune, without the empty rune
    val palette: Map[Rune, Iterable[java.lang.Long]] =
      contents.groupMap(_._2)(_._1) - EmptyRune

    // i numbers the runes so that one rune's strings and arrays share a suffix; the map's
    // iteration order decides which rune gets which number.
    var i = 0
    palette foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
        c.method_71469("503" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())

        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        val (p1 , p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Null heap values are stored as 0.
        c.method_71473("x" + i +"0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i +"1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i +"2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i +"3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1
    
private[mica] object RuneStorage503:
  val shift: RuneShift = 503

  /**
   * Registered under mica:runes503; getOrCreate returns the existing key if that id is already
   * registered.
   */
  final lazy given key: ComponentKey[RuneStorage503] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes503"), classOf[RuneStorage503])
