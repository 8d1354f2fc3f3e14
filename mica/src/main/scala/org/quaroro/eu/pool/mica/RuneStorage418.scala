/*
 * Keeps a per-world map from packed long keys to runes, plus four parallel long-to-int maps, and
 * saves them through read and write views. readData may clear every map, then loads key, value and
 * path entries only when the stored "c" marker matches shift. writeData groups keys by rune and
 * writes each group's identifier, keys and heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage418
(
  world : World,
  contents : Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0 : Long2IntMap = new Long2IntOpenHashMap(),
  heap1 : Long2IntMap = new Long2IntOpenHashMap(),
  heap2 : Long2IntMap = new Long2IntOpenHashMap(),
  heap3 : Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage
{
  // Absent keys read as EmptyRune, and writeData drops that group, so empty entries are never
  // saved.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage418

  override def readData(c : ReadView) =
  {
    // "m" defaults to true, so a view without it replaces all state; only an explicit false merges
    // into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" reads as -1, so nothing is loaded unless the marker equals 418.
    c.method_71425("c", -1L) match
      case RuneStorage418.shift =>
        val xss = for {
          i <- 0L until RuneStorage418.shift
          k = c.method_71425("k"+i, 0L)
          v = c.method_71424("v"+i, 0)
          p = c.method_71428("p"+v, emptyRuneKey.toString)
        } yield (i, k, v, p)

        for {
          (i, k, v, p) <- xss
          // A path that fails to parse comes back null, and Option turns it into a skipped entry.
          r <- Option(class_2960.method_12829(p)) // todo: warn, this should never happen in testing
        } do contents(k) = summon[Registry[Rune]].method_63535(r)
      case _ => ()
  }

  override def writeData(c : WriteView) =
  {
    // Inverts contents: {1->A, 2->A, 3->B} gives A->[1,2], B->[3]; index i follows the map's
    // iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("418"+i, ns.method_12836)
      c.method_71469("p"+i, ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Keys missing from a heap read as 0, so all four arrays match h and d in length.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  }

  override lazy final given ComponentKey[Concrete] = RuneStorage418.key
}

private[mica] object RuneStorage418
{
  val shift: RuneShift.RuneShift = 418

  lazy given key: ComponentKey[RuneStorage418] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes418"), classOf[RuneStorage418])
}
