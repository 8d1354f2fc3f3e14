/*
 * Keeps a per-world map from packed long keys to runes, plus four int side tables on the same
 * keys, and moves it to and from save data. readData can clear every map first, then fills
 * contents only when the stored count equals shift. writeData groups keys by rune, leaving out
 * EmptyRune, and writes each rune's namespace, path, split keys and four heap values as parallel
 * arrays under one index.
 */
package org.quaroro.eu.pool.mica

import Duck.mkMap

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937 as MinecraftWorld
import net.minecraft.class_2960 as Identifier
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap as JLong2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap as JLong2ObjectMap

private[mica] case class RuneStorage174(
    world: MinecraftWorld,
    contents: JLong2ObjectMap[Rune] = mkMap(),
    heap0: JLong2IntMap = Long2IntOpenHashMap(),
    heap1: JLong2IntMap = Long2IntOpenHashMap(),
    heap2: JLong2IntMap = Long2IntOpenHashMap(),
    heap3: JLong2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage174
  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without "m" also clears all five maps.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only the 174-entry layout is accepted; any other count is ignored
    c.method_71425("c", -1) match
      // A qualified path is a stable-identifier pattern, so this compares "c" with 174 and binds
      // nothing.
      case RuneStorage174.shift =>
        for
          i <- 0L until RuneStorage174.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // A null parse result becomes None, so that entry is skipped.
          t <- Option(Identifier.method_12829(p))
        do contents(k) = summon[HasRegistry[Rune]].method_63535(t)
      case _ => ()
  end readData

  override def writeData(c: class_11372): Unit =
    val palette =
      // For contents {1→A, 2→A, 3→EmptyRune}, this gives {A → [1, 2]}.
      contents.groupMap(_._2)(_._1) - EmptyRune
    var i: Int = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("174" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // The h and d arrays keep the order of v, so position j in them and in each x array belongs
      // to the same key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // one int array per heap; missing values become 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // The index counts written runes, 0 to n−1, in map iteration order.
      i += 1
    end for
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage174.key
end RuneStorage174

private[mica] object RuneStorage174:
  /**
   * The only entry count readData accepts.
   */
  val shift: RuneShift.RuneShift = 174

  given key: ComponentKey[RuneStorage174] =
    ComponentRegistry.getOrCreate[RuneStorage174](Identifier.method_60655("mica", "runes174"), classOf[RuneStorage174])
end RuneStorage174
