/*
 * Keeps one Rune per long key for a world, plus four long-to-int side tables, and serializes them
 * as a registered component. Reading can reset all five maps, then restores up to 26 key/rune
 * entries only when the stored marker equals shift. Writing groups keys by rune, skips EmptyRune,
 * and stores each rune's id, its keys split by unpackLong, and the matching side-table values.
 */
package org.quaroro.eu.pool.mica
import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView
import net.minecraft.class_1937 as World
import net.minecraft.class_2960 as Id
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.RuneShift

private[mica] case class RuneStorage26(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage26
  // Absent keys read back as EmptyRune instead of null, which is why writeData drops that group.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without it still clears every map before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other format marker, or none, reads no entries.
    c.method_71425("c", -1L) match
      case RuneStorage26.shift =>
        for (i, k, v, p) <- (0L until RuneStorage26.shift)
            .map(i => { val v = c.method_71424(s"v$i", 0); (i, c.method_71425(s"k$i", 0L), v, c.method_71428(s"p$v", emptyRuneKey.toString())) })
        do
          val t = Id.method_12829(p)
          // A string that fails to parse as an Id gives null, so that entry is skipped.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    var i = 0
    // For example, {5->A, 9->A, 7->B} yields A->(5,9) and B->(7), and each group takes the next
    // index i.
    for (k, v) <- contents.groupMap(_._2)(_._1) - EmptyRune do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("26" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the key order, so entry j of each x array belongs to key j in the h and
      // d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Missing heap entries are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
  end writeData

  override given ComponentKey[Concrete] = RuneStorage26.key
end RuneStorage26

private[mica] object RuneStorage26:
  val shift: RuneShift = 26

  given key: ComponentKey[RuneStorage26] = ComponentRegistry.getOrCreate(Id.method_60655("mica", "runes26"), classOf[RuneStorage26])
end RuneStorage26
