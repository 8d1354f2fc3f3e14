/*
 * Keeps a per-world map from long position keys to runes, plus four long-to-int tables, and moves
 * them through ReadView and WriteView. readData may wipe all five maps, then loads runes only when
 * the stored count is 666. writeData groups positions by rune and writes one numbered set of
 * arrays per rune.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] object RuneStorage666:
  val shift = RuneShift(666)
  given key: ComponentKey[RuneStorage666] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes666"), classOf[RuneStorage666])

private[mica] case class RuneStorage666(
    val world: World,
    val contents:   Long2ObjectMap[Rune]     = mkMap(),
    val heap0:      Long2IntMap = Long2IntOpenHashMap(),
    val heap1:      Long2IntMap = Long2IntOpenHashMap(),
    val heap2:      Long2IntMap = Long2IntOpenHashMap(),
    val heap3:      Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // missing positions read as the empty rune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage666

  final override given ComponentKey[Concrete] = RuneStorage666.key

  override def readData(c: ReadView): Unit =
    // When the "m" flag is true (its default), all five maps are emptied first; otherwise loaded
    // entries merge over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      // The literal-type pattern matches only a count of exactly 666, so the default of -1 or any
      // other count loads nothing.
      case count: 666L =>
        for
          i <- Range.Long(0, count, 1)
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          // The palette name is looked up under the value v, not the loop index i.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // An unparseable name gives null, which Option drops, leaving that position unset.
          Option(Identifier.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]},
    // minus the empty rune's group.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("666" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = (for cid <- v yield unpackLong(cid)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are gathered per position, so the four x arrays stay in the same order as the
      // h and d arrays.
      val (p1, p2) = (for cid <- v yield ((heap0(cid), heap1(cid)), (heap2(cid), heap3(cid)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // absent heap entries (null) are written as 0
      c.method_71473("x"+ i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+ i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+ i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+ i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

end RuneStorage666
