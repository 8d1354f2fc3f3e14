/*
 * Keeps a world component mapping long keys to runes, with four long-to-int maps alongside.
 * readData may clear every map, then loads 433 indexed entries only when the stored version equals
 * 433, resolving each rune by identifier. writeData groups keys by rune and writes, per rune, its
 * identifier, the split keys and the four heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import RuneShift.given
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage433(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  import Duck.{*, given}

  override type Concrete = RuneStorage433
  // Absent keys read as EmptyRune rather than null; writeData drops EmptyRune, so missing and
  // empty keys are stored alike.
  contents.defaultReturnValue(EmptyRune)

  final override lazy given ComponentKey[Concrete] = RuneStorage433.key

  override def readData(c: class_11368): Unit =
    import AbstractRuneStorage.*

    // "m" requests a reset of all maps; "c" must hold the format version,
    // any other value is ignored by the match
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" yields -1, which never matches 433, so nothing is loaded.
    c.method_71425("c", -1) match
      case RuneStorage433.shift =>
        (0L until RuneStorage433.shift)
          .map(i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString())
            (i, k, v, p)
          )
          .foreach((_, k, _, p) =>
            val t = class_2960.method_12829(p)
            Option(t).foreach(t => contents(k) = byHavingRegistry[Rune].method_63535(t))
          )
      case _ => ()

  override def writeData(c: class_11372): Unit =
    import AbstractRuneStorage.*
    // For example, {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, and each rune gets the next index i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach((k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"433$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    )

private[mica] object RuneStorage433:
  /**
   * Serves as both the format version readData checks and the number of entries it reads.
   */
  val shift: RuneShift.RuneShift = 433

  final lazy given key: ComponentKey[RuneStorage433] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes433"), classOf[RuneStorage433])
