/*
 * Keeps a per-world component that maps long keys to runes, with four long-to-int tables beside
 * it, and moves this state to and from saved data. Reading can clear everything first, then loads
 * only when the stored count equals the companion's shift, filling the rune map from numbered key
 * and identifier fields. Writing groups keys by rune, leaves out EmptyRune, and writes for each
 * rune its identifier parts, the unpacked key halves and the four table values. The companion
 * supplies the component key that the class exposes as its given.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage367(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:

  // Absent keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage367
  final override lazy given ComponentKey[Concrete] = RuneStorage367.key

  override def readData(c: class_11368): Unit =
    // A missing flag counts as true, so a plain load replaces the state rather than merging into
    // it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other count, including the -1 default, leaves the maps as they are.
    c.method_71425("c", -1) match
      case RuneStorage367.shift =>
        val entries = for
          i <- 0L until RuneStorage367.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        yield (i, k, v, p)
        for (i, k, _, p) <- entries do
          val id = class_2960.method_12829(p)
          // A string that gives null when parsed is skipped, so its key gets no entry.
          if id != null then
            val registry = byHavingRegistry[Rune]
            contents(k) = registry.method_63535(id)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("367" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The tables are read for this rune's keys in the same order used for h and d, so all six
      // arrays line up by index.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage367:

  val shift: RuneShift.RuneShift = 367
  final lazy given key: ComponentKey[RuneStorage367] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes367"),
    classOf[RuneStorage367]
  )
