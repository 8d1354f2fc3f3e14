/*
 * Keeps a per-world component that maps packed block positions to runes, with four int values per
 * position, registered under "mica"/"runes494". readData can clear all five maps, then loads
 * entries only when the stored "c" value equals the shift built from 494. writeData groups
 * positions by rune and writes one indexed set of keys per group. The instance's given key is the
 * companion's lazy key, so both resolve to one registration.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] object RuneStorage494:

  val shift: RuneShift.RuneShift = RuneShift(494)

  final lazy given key: ComponentKey[RuneStorage494] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes494"), classOf[RuneStorage494])

end RuneStorage494

// Maps packed block positions to runes, with four per-position int maps
// saved alongside them.
private[mica] case class RuneStorage494 (

  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),

  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()

) extends AbstractRuneStorage:

  override type Concrete = RuneStorage494

  // Lookups of absent positions yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  ////////////////////////////////////////////////////////////////////////////////////////////
  override def readData(c: ReadView): Unit =

    // When "m" reads true, which is also its default, the load replaces current state instead of
    // merging into it.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // any other format marker is ignored
    c.method_71425("c", -1) match

      case RuneStorage494.shift =>
        for
          // Reads one entry per index below the shift. The rune name is looked up under "p" plus
          // the read v, and names that fail to parse are skipped through Option.
          i <- 0L until RuneStorage494.shift
          k = c.method_71425("k" + i, 0)

          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)

          r <- Option(class_2960 method_12829 p)

        do contents(k) = byHavingRegistry[Rune] method_63535 r
      case _ => ()

  end readData

  ////////////////////////////////////////////////////////////////////////////////////////////
  override def writeData(c: WriteView): Unit =

    // Inverts contents into rune to positions: positions A and B holding rune R become R -> [A,
    // B]. EmptyRune groups are dropped and never written.
    val palette = contents
      .groupMap(_._2)(_._1).-(EmptyRune)

    // Group i writes namespace "494i", path "pi", halves "hi"/"di" and heaps "xi0" to "xi3", all
    // parallel in position order.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(using byHavingRegistry[Rune]) method_10221 k
      c.method_71469("494" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // Splits each packed long into two ints, kept parallel to v.
      val (h, l) = v
        .map(unpackLong)
        .unzip

      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = (for
        x <- v
      yield ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // absent heap entries come back as null and are stored as 0
      c.method_71473("x" + i + 0, x0.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473("x" + i + 1, x1.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473("x" + i + 2, x2.toArray.map(n => if n == null then 0 else n.intValue))
      c.method_71473("x" + i + 3, x3.toArray.map(n => if n == null then 0 else n.intValue))

      i += 1
  end writeData

  ////////////////////////////////////////////////////////////////////////////////////////////
  final override lazy given ComponentKey[Concrete] = RuneStorage494.key

  ////////////////////////////////////////////////////////////////////////////////////////////
end RuneStorage494
