/*
 * Keeps a per-world map from packed long keys to runes, plus four long-to-int side maps, and moves
 * them to and from saved data through readData and writeData. readData may clear all maps first,
 * then loads entries only when the stored "c" value equals shift. writeData groups keys by rune
 * and writes one numbered block per rune other than EmptyRune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentKey

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

/** Rune storage for shift 219: keeps runes by packed position plus
  * four auxiliary int heaps, and reads / writes them through a view.
  */
private[mica]
case class RuneStorage219(
  world:    class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0:    Long2IntMap = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage219

  // Absent keys read as EmptyRune, which is why writeData drops EmptyRune from the palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // When "m" is true (also its default), all five maps are emptied so loaded data replaces the
    // old data.
    if c.method_71433("m", true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" reads as -1, which matches no shift, so nothing loads.
    c.method_71425("c", -1L) match {
      case RuneStorage219.shift =>
        for
          i <- 0L until RuneStorage219.shift
          k =  c.method_71425("k" + i, 0L)
          v =  c.method_71424("v" + i, 0)
          p =  c.method_71428("p" + v, emptyRuneKey.toString())
        do
          // A string that doesn't parse yields null, and that key is left unset.
          val t = net.minecraft.class_2960.method_12829(p)
          if t != null
          then contents.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents to rune -> keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("219" + i, ns.method_12836)
      c.method_71469("p"   + i, ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Side-map values follow the same key order, so index j of every array refers to one key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip

      // missing entries come back as null and are stored as 0
      c.method_71473("x" + i + "0", x01.toArray.map[Int] { case null => 0; case x => x })
      c.method_71473("x" + i + "1", x11.toArray.map[Int] { case null => 0; case x => x })
      c.method_71473("x" + i + "2", x21.toArray.map[Int] { case null => 0; case x => x })
      c.method_71473("x" + i + "3", x31.toArray.map[Int] { case null => 0; case x => x })

      i += 1
  }

  override given ComponentKey[Concrete] = RuneStorage219.key
}

private[mica]
object RuneStorage219:
  import _root_.net.minecraft.class_2960
  import _root_.org.ladysnake.cca.api.v3.component.ComponentRegistry

  val shift: RuneShift = 219

  given key: ComponentKey[RuneStorage219] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes219"), classOf[RuneStorage219])
