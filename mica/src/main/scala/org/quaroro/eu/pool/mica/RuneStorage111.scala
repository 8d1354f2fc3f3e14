/*
 * Persists a map from packed positions to runes, plus four per-position integer maps, as a world
 * component under the key "runes111". Reading may first clear all five maps, then loads 111
 * indexed entries when the marker "c" is 111, resolving rune names through the rune registry.
 * Writing groups positions by rune and stores each group under one index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage111:
  val shift: RuneShift = 111

  final given key: ComponentKey[RuneStorage111] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes111"),
    classOf[RuneStorage111]
  )

private[mica] case class RuneStorage111(
    override val world: class_1937,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage111
  final override given ComponentKey[Concrete] = RuneStorage111.key

  override def readData(c: class_11368): Unit =
    // "m" defaults to true, so a view lacking it replaces the maps; only an explicit false merges
    // into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // 111 is both the expected marker and the entry count: a marker of 111 reads k0 to k110, while
    // a missing marker (-1) or any other value leaves the maps untouched.
    c.method_71425("c", -1L) match {
      case RuneStorage111.shift =>
        val entries = for {
          i <- 0L until RuneStorage111.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The name key is indexed by v, not i, so entries with equal v share one name; a missing
          // name falls back to the empty rune's id.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } yield (i, k, v, p)
        entries.foreach { case (i, k, v, p) =>
          // Names that parse to null are skipped, leaving that position as it was.
          Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()
    }

  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers the groups in palette iteration order, so all keys of one group share one suffix.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("111" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // h, l and the four x arrays all follow v's order, so index j in each refers to the same
      // position.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map[Int](x => if (x == null) 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map[Int](x => if (x == null) 0 else x))
      i += 1
    }
