/*
 * Keeps a per-world mapping from long positions to Rune values, alongside four long-to-int maps
 * indexed by the same positions. readData can clear all five maps, then, when the tag "c" equals
 * RuneStorage548.shift, copies entries for indices 0 to shift-1 into contents. writeData groups
 * positions by rune, skips EmptyRune, and writes each group's identifier, split positions and four
 * heap values under keys suffixed with the group's index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage548 (
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage548

  {contents.defaultReturnValue(EmptyRune)}

  final override given ComponentKey[Concrete] = RuneStorage548.key

  override def readData(c: ReadView): Unit = {

    // extract index, key and type ID
    def entry(i: Long): (Long, Long, Int, String) = {
      val k = c.method_71425(f"k$i",       0)
      val v = c.method_71424(f"v$i",       0)
      val p = c.method_71428(f"p$v", emptyRuneKey.toString)
      (i, k, v, p)
    }

    // clear on load tag
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear();    heap1.clear()
      heap2.clear();    heap3.clear()
    }

    // The default -1 never equals shift, so without "c" nothing is copied.
    c.method_71425("c", -1) match {
      case RuneStorage548.shift => for { // copy content
        (_, k, _, p) <- (0L until RuneStorage548.shift).map(entry)
      } {
        val t = class_2960.method_12829(p)
        // A null parse result is skipped, leaving that position unchanged.
        Option(t).foreach(r =>
          contents.update(k, byHavingRegistry[Rune]
            .method_63535(r)))
      }
      case _ => ()
    }
    ()}

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to positions, e.g. {1→A, 2→A, 3→B} gives {A→[1,2], B→[3]}, then
    // drops the EmptyRune group.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // i numbers the groups in iteration order, so every key written for one rune shares the same
    // suffix.
    var i = 0; palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(f"548$i", ns.method_12836())
      c.method_71469(f"p$i"  , ns.method_12832())

      // position part
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(f"h$i"  , h.toArray)
      c.method_71473(f"d$i"  , l.toArray)

      // heap values per position, missing entries written as 0
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip; val (x2, x3) = p2.unzip
      c.method_71473(f"x$i" + "0", x0.toArray.map(x => x: Int))
      c.method_71473(f"x$i" + "1", x1.toArray.map(x => x: Int))
      c.method_71473(f"x$i" + "2", x2.toArray.map(x => x: Int))
      c.method_71473(f"x$i" + "3", x3.toArray.map(x => x: Int))

      i = i + 1;
    }}
}

private[mica] object RuneStorage548 {
  val shift: RuneShift.RuneShift = 548

  /**
   * Lazy, so the component is registered on first use of the key.
   */
  final lazy given key: ComponentKey[RuneStorage548] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes548"), classOf[RuneStorage548])
}
