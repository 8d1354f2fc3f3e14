/*
 * Keeps a per-world map from long keys to runes, plus four parallel long-to-int tables, and moves
 * them to and from the game's save views as a component. readData can wipe all five maps, then
 * loads entries only when the stored count tag equals the shift constant. writeData groups keys by
 * rune and writes one indexed block of tags per rune. The companion object supplies that shift
 * value and the component key behind the given instance.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private [mica]
case class RuneStorage633(world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0:    Long2IntMap = Long2IntOpenHashMap(),
    val heap1:    Long2IntMap = Long2IntOpenHashMap(),
    val heap2:    Long2IntMap = Long2IntOpenHashMap(),
    val heap3:    Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage633
  
  override def readData(c: ReadView): Unit =
    // The flag defaults to true when absent, so only an explicit false keeps existing entries and
    // merges new ones in.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear; heap1.clear; heap2.clear; heap3.clear
    // A missing count reads as -1 and falls through to the no-op case.
    c.method_71425("c", -1) match
    case RuneStorage633.shift =>
      def readDataEntry(i: Long) =
        val k = c.method_71425("k" + i, 0)
        val v = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString)
        (i, k, v, p)
      (0l until RuneStorage633.shift).map(readDataEntry)
      .foreach:
        case (_, k, _, p) =>
          // Option turns a null parse result into a skipped entry rather than a failed lookup.
          Option(class_2960.method_12829(p))
          .foreach: t =>
            contents(k) = byHavingRegistry[Rune].method_63535(t)
    case _ => ()
  
  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes A->[1,2] and B->[3];
    // EmptyRune gets no block.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("633" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong splits each long key into two halves, stored as the parallel h and d arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      
      // A key missing from a heap table reads as that map's default return value, so all four x
      // arrays match the length of h.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip; val (x2, x3) = p2.unzip
      
      c.method_71473("x" + i + 0, x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + 1, x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + 2, x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + 3, x3.toArray.map(x => if x == null then 0 else x))
      i += 1
  
  final override lazy given ComponentKey[Concrete] = RuneStorage633.key

private [mica]
object RuneStorage633:
  val shift: RuneShift.RuneShift = RuneShift(633)
  
  /**
   * getOrCreate returns the key registered under this id, creating it on first use.
   */
  final lazy given key: ComponentKey[RuneStorage633] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes633"), classOf[RuneStorage633])
