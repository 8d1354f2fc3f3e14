/*
 * Keeps a per-world component made of a long-keyed rune map and four long-to-int maps, and moves
 * it to and from saved views. The companion holds the component key, got from the registry under a
 * fixed id, and the shift value 352. readData checks that value against the stored "c" entry and
 * uses it as its loop count. writeData groups keys by rune and writes each group under a running
 * index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.{class_2385, class_2960}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs._

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage352 {
  given key: ComponentKey[RuneStorage352] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes352"),
      classOf[RuneStorage352],
    )
  val shift: RuneShift = 352
}

private[mica] case class RuneStorage352(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage352

  final override given ComponentKey[Concrete] = RuneStorage352.key

  override def readData(c: ReadView): Unit = {
    // Unless this flag reads as false, all five maps are emptied first, so a read replaces state;
    // with false, loaded entries land on top of existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    
    // Only a stored "c" equal to 352 loads anything; the default -1 or any other value leaves the
    // maps as they stand.
    c.method_71425("c", -1) match {
      case RuneStorage352.shift =>
        // Indices run 0 to 351; k{i} gives a key and v{i} picks a palette string, e.g. v=2 reads
        // p2, falling back to emptyRuneKey.
        for {
          i <- 0L until RuneStorage352.shift
          k = c.method_71425(s"k$i", 0L) 
          v = c.method_71424(s"v$i", 0) 
          p = c.method_71428(s"p$v", emptyRuneKey.toString())
        } {
          val t = class_2960.method_12829(p)
          // Strings that give null are skipped, so that key keeps its earlier rune.
          if t != null then {
            contents(k) = summon[class_2385[Rune]].method_63535(t)
          }
        }
      case _ => ()
    }
  }
  
  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys and drops the EmptyRune group, so empty slots are never
    // written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage352.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key is split by unpackLong into two halves, written as the parallel arrays h{i} and
      // d{i}.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values are taken per key in the same order as the key arrays; fastutil returns 0 for
      // keys absent from a heap.
      val (p1, p2) = v.map(x => (
          (heap0(x), heap1(x)),
          (heap2(x), heap3(x))
      )).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x$i" ++ "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" ++ "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" ++ "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" ++ "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
  
}
