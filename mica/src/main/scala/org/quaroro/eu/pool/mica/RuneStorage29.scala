/*
 * Persists runes as a component: a map from packed long keys to runes plus four parallel int maps,
 * all cleared together when flag m is true or absent. Writing groups keys by rune into a palette
 * and emits, per palette index, the rune id, the split key arrays and four heap arrays. Reading
 * rebuilds only the rune map.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960 as Identifier
import net.minecraft.storage.*
import net.minecraft.world.*
import org.ladysnake.cca.api.v3.component.*

import scala.collection.convert.ImplicitConversions.*

/// A component that *efficiently* stores [[Rune]]s.
///
/// Each rune is composed of a header and a footer.
/// The latter is the normalized position inside the chunk;
/// the former contains both the shape and the data of the rune.
private[mica] case class RuneStorage29 (
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage29

  override def readData (c: ReadView): Unit =
    // Flag m defaults to true, so only an explicit false keeps existing entries and lays the
    // loaded ones over them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    val count = c.method_71425("c", -1)
    count match
    // Entries load only when the count matches shift; any other count, including the default -1,
    // loads nothing.
    case RuneStorage29.shift =>
      for
        i <- 0L until count
        k = c.method_71425("k" + i, 0L)
        v = c.method_71424("v" + i, 0)
        // The rune id is found through the int index v, so several entries can share one p string.
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      do
        val t = Identifier.method_12829(p)
        // An unparseable id yields null, and that key is skipped.
        Option(t) foreach: r =>
          contents(k) = byHavingRegistry[Rune].method_63535(r)
    case _ => ()
    end match
  end readData

  override def writeData (c: WriteView): Unit =
    // Inverts contents to rune -> keys, e.g. {1->A, 2->A, 3->EmptyRune} gives {A->[1,2]}; empty
    // runes are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
      c.method_71469(RuneStorage29.shift.toString + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key splits into two ints, kept in the same order as the heap arrays below.
      val (h, l) = v.map(unpackLong).unzip
      // serialize the footer
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // serialize the header; missing entries are written as 0
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData

  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage29.key

end RuneStorage29

private[mica] object RuneStorage29:

  /**
   * Serves both as the value readData's count must equal and, as a string, as the prefix of the
   * namespace key in writeData.
   */
  val shift: RuneShift.RuneShift = RuneShift(29)

  /// The unique key that identifies [[RuneStorage29]].
  final given key: ComponentKey[RuneStorage29] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes29"), classOf[RuneStorage29])

end RuneStorage29
