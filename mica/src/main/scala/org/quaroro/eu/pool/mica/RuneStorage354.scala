/*
 * Keeps per-world rune data as a component: a map from long keys to runes, plus four long-to-int
 * maps indexed by the same keys. readData can clear everything, then reloads entries only when the
 * stored count matches shift. writeData groups keys by rune and writes one slot of name, key and
 * heap arrays per distinct rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960 as Name
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`
import scala.collection.mutable

private[mica] object RuneStorage354:
  val shift: RuneShift.RuneShift = RuneShift(354)
  final lazy given key: ComponentKey[RuneStorage354] = ComponentRegistry.getOrCreate(Name.method_60655("mica", "runes354"), classOf[RuneStorage354])

private[mica] case class RuneStorage354(world: World,
                          override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                          override val heap0: Long2IntMap = new Long2IntOpenHashMap, override val heap1: Long2IntMap = new Long2IntOpenHashMap, override val heap2: Long2IntMap = new Long2IntOpenHashMap, override val heap3: Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage:
  override type Concrete = RuneStorage354
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then // the "m" flag (default true) resets the stored data
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" yields -1, so the match falls to the no-op case and the maps stay cleared or
    // untouched.
    c.method_71425("c", -1:Long) match
    case RuneStorage354.shift =>
      val entries =
        for i <- 0L until RuneStorage354.shift yield
          val k = c.method_71425("k" + i, 0:Long)
          val v = c.method_71424("v"   +           i , 0)
          // The name is looked up by the entry's value v, not its index i, so several entries can
          // share one name.
          val p = c.method_71428("p"   + v, emptyRuneKey.toString)
          (i, k, v, p)
      entries.foreach:
        case (i: Long, k, v, p) =>
          val resloc = Name.method_12829(p)
          // Names that do not parse give null and are skipped, leaving that key's earlier rune or
          // EmptyRune.
          if resloc != null then contents(k) = byHavingRegistry[Rune].method_63535(resloc)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents, e.g. {1->A, 2->A, 3->B} becomes A->[1,2], B->[3], each written under slot
    // i.
    val palette: Map[Rune, mutable.Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("354" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the order of v, so position j in each x array matches position j in h
      // and d.
      val (x01, x23): (mutable.Iterable[(Integer, Integer)], mutable.Iterable[(Integer, Integer)]) = v.map(w => ((heap0(w), heap1(w)), (heap2(w), heap3(w)))).unzip
      val (x0, x1) = x01.unzip
      val (x2, x3) = x23.unzip
      c.method_71473("x" + i + "0", x0 .toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1 .toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2 .toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3 .toArray.map(_.asInstanceOf[Int]))
      i = i + 1

  final override lazy given ComponentKey[Concrete] = RuneStorage354.key
end RuneStorage354
