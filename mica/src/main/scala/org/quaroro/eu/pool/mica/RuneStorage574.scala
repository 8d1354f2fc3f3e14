/*
 * Keeps a world component that maps long keys to runes, alongside four long-to-int maps, and moves
 * it to and from saved views. Reading can first clear every map, and it goes on only when the
 * stored "c" tag equals 574. It then looks up 574 indexed entries by registry id. Writing groups
 * keys by rune into palette entries. Each entry stores the rune's id, plus its keys and the four
 * heap values for those keys as parallel arrays under a running index.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World

private[mica] case class RuneStorage574(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage574

  // A lookup of an absent key then yields EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The "m" flag defaults to true, so a view without it also wipes all five maps before loading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any stored "c" value other than 574, including the -1 default when absent, stops the
    // read.
    c.method_71425("c", -1L) match {
      case RuneStorage574.shift => ()
      case _ => return
    }

    // For index 3 this reads k3 and v3, then the id string stored under "p" followed by v3's
    // value, falling back to the empty rune key's text.
    val heads = for {
      i <- 0L until RuneStorage574.shift
      k = c.method_71425("k" + i, 0L)
      v = c.method_71424("v" + i, 0)
      p = c.method_71428("p" + v, emptyRuneKey.toString)
    } yield (i, k, v, p)

    for ((i, k, v, p) <- heads) {
      val t = class_2960.method_12829(p)
      // unparsable ids are skipped
      Option(t).foreach { r =>
        contents.update(k, summon[Registry[Rune]].method_63535(r))
      }
    }
  }

  override def writeData(c: WriteView): Unit = {
    // With keys 1 and 2 on rune A and key 3 empty, this yields A mapped to keys 1 and 2; empty
    // cells are dropped and not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette: @unchecked) {
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469("574" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Heap values are gathered in the same key order as the h and d arrays, so position j in
      // every array describes the same key.
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))

      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage574.key

private[mica] object RuneStorage574:
  val shift: RuneShift = 574

  /**
   * Registered lazily under the id mica:runes574 on first use.
   */
  final lazy given key: ComponentKey[RuneStorage574] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes574"),
        classOf[RuneStorage574])
