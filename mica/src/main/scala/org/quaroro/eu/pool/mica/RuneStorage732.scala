/*
 * Keeps one Rune per long position for a world, along with four parallel long-to-int maps, and
 * moves them to and from keyed storage. readData may first clear every map, then loads entries
 * only when the value under "c" equals the 732 shift, resolving each stored identifier through the
 * Rune registry. writeData groups positions by rune and writes one numbered block of keys per
 * rune. The companion object supplies the shift and the component key that the class returns.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.class_2960

private[mica] case class RuneStorage732(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage732

  override def readData(c: class_11368): Unit = {
    // When this call returns true (its default here), all five maps are emptied, so the load
    // replaces earlier state instead of merging with it.
    if (c.method_71433("m", true)) {
      // Also reset working memory.
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    import scala.collection.convert.ImplicitConversions.`map AsScala`
    // Only data stored for this shift is accepted; anything else reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage732.shift => {
        for {
          (i, k, v, p) <- (0L until RuneStorage732.shift).map({ i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString())
            (i, k, v, p)
          })
          // Indices whose identifier fails to parse are skipped; every other index overwrites
          // contents at k.
          r <- Option(class_2960.method_12829(p))
        } {
          contents.update(k, summon[class_2385[Rune]].method_63535(r))
        }
      }
      case _ => ()
    }

  }

  override def writeData(c: class_11372): Unit = {
    import scala.collection.convert.ImplicitConversions.`map AsScala`
    // Group positions by rune, leaving out empty runes:
    val palette = contents.groupMap({ case (_, k) => k })({ case (k, _) => k }) - EmptyRune
    // The counter suffixes each rune's keys, so blocks are numbered 0, 1, 2 in palette iteration
    // order.
    var i = 0
    palette.foreach({
      case (k, v) => {
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"732$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        // unpackLong splits each position into two parts, which are stored as parallel arrays
        // under h and d.
        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Collects the four heap values of each position in the same order as the positions,
        // giving four arrays that line up index for index.
        val (x0, x1, x2, x3) = v
          .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
          .unzip match { case (a, b) => {
          val (x0, x1) = a.unzip
          val (x2, x3) = b.unzip
          (x0, x1, x2, x3)
        }}
        c.method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
        i += 1
      }
    })
  }

  final override given ComponentKey[Concrete] = RuneStorage732.key
}

private[mica] object RuneStorage732 {
  val shift: RuneShift.RuneShift = RuneShift(732)

  final given key: ComponentKey[RuneStorage732] =
    // The key is registered under mica:runes732; getOrCreate hands back the existing key if one is
    // already registered.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes732"), classOf[RuneStorage732])
}
