/*
 * Keeps a per-position map of runes for one world, plus four int side tables keyed by the same
 * long positions, as a component registered under mica:runes160. readData can first empty every
 * map, then rebuilds contents from indexed key, palette-index and name entries, but only when the
 * stored count equals shift. writeData inverts contents into one block per distinct rune. Each
 * block holds the rune's name, its positions split into two arrays, and the four side-table values
 * for those positions.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11368 as RuneRead
import net.minecraft.class_11372 as RuneWrite
import net.minecraft.class_1937 as World
import net.minecraft.class_2960 as Identifier

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage160(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage:

  // positions without an entry read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage160

  override def readData(c: RuneRead): Unit =
    // When flag m is true or absent, all five maps are emptied, so loading replaces rather than
    // merges; the heaps are cleared here but never refilled by readData.
    c.method_71433("m", true) match
      case false =>
      case true => contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    end match
    // Entries load only when the stored count c equals shift; the default of -1, or any other
    // value, skips loading entirely.
    c.method_71425("c", -1) match
      case RuneStorage160.shift => for {
          i <- 0L until RuneStorage160.shift
          k = c.method_71425("k" + i, 0)
          // v = palette id
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        } do for r <- Option(Identifier.method_12829(p)) do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ =>
    end match
  end readData

  override def writeData(c: RuneWrite): Unit =
    // Inverting rune to positions and removing EmptyRune gives each index i exactly one distinct
    // rune with all of its positions.
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("160" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // unpackLong splits each position key into two values, written as the parallel arrays h and
      // d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // a heap without an entry for the position yields null, stored as 0
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage160.key

private[mica] object RuneStorage160:
  val shift: RuneShift.RuneShift = RuneShift(160)

  /**
   * The key is obtained through getOrCreate and also serves as the given ComponentKey of every
   * instance.
   */
  given key: ComponentKey[RuneStorage160] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes160"),
    classOf[RuneStorage160])
end RuneStorage160
