/*
 * Holds a map from long keys to runes, plus four long-to-int maps, as a world component registered
 * under a fixed key. readData can clear every map and then, only when the stored count equals
 * shift, fills contents from indexed key, palette-index and rune-id entries. writeData groups the
 * keys by rune and writes, for each rune, its id, its keys split in two, and the matching values
 * from all four maps. Reads and writes use different entry names.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*
import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2ObjectMap, Long2IntOpenHashMap}

import org.quaroro.eu.pool.mica.Duck.mkMap

private[mica]
case class RuneStorage351(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap             = Long2IntOpenHashMap(),
  val heap1: Long2IntMap             = Long2IntOpenHashMap(),
  val heap2: Long2IntMap             = Long2IntOpenHashMap(),
  val heap3: Long2IntMap             = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent keys look up as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  import AbstractRuneStorage.given

  override type Concrete = RuneStorage351

  override lazy final given ComponentKey[Concrete] = RuneStorage351.key

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so input without it replaces the maps instead of merging into
    // them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val count = c.method_71425("c", -1)

    // Only a count equal to shift (351) loads entries; any other count, including the -1 default,
    // leaves the maps as they are.
    count match {
      case RuneStorage351.shift =>
        for (i <- 0L until RuneStorage351.shift;
             k = c.method_71425("k" + i, 0);
             v = c.method_71424("v" + i, 0);
             p = c.method_71428("p" + v, emptyRuneKey.toString)
        ) {
          // Ids that fail to parse are skipped, and contents(k) keeps its earlier value.
          for (r <- Option(class_2960.method_12829(p))) {
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys and leaves out empty runes; {1->A, 2->A, 3->EmptyRune}
    // gives {A->[1, 2]}.
    val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    palette foreach {(k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("351" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The keys are visited in the same order as above, so index j in the h, d and x arrays
      // describes the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // heap lookups yield boxed values; unbox them (null becomes 0)
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica]
object RuneStorage351 {
  lazy final given key: ComponentKey[RuneStorage351] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes351"), classOf[RuneStorage351])
  val shift: RuneShift.RuneShift = 351
}
