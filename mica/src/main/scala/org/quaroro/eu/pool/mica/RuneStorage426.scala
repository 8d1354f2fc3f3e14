/*
 * Persists a component that maps packed long positions to runes, with four int maps of extra
 * values per position. readData may clear every map, then reads entries back into contents only
 * when the "c" entry equals shift. writeData groups positions by rune and stores one indexed block
 * per distinct rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import net.minecraft.class_2960
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import scala.collection.convert.ImplicitConversions.*
import scala.util.chaining.given

/*
 * Rune storage component: runes keyed by packed positions, plus four
 * int heaps per position. Written out as a palette of runes, each with
 * the positions and heap values that hold it.
 */
private[mica] case class RuneStorage426(
    val world: class_1937,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Missing positions read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage426
  final override lazy given ComponentKey[Concrete] = RuneStorage426.key

  override def readData(c: class_11368): Unit =
    // The default true means a missing "m" entry also clears all five maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
      {}
    // With the default -1 for an absent "c", the block runs only when the stored value equals
    // shift; otherwise contents stays as it is after the optional clear.
    c.method_71425("c", -1L) match
      case RuneStorage426.shift =>
        (0L until RuneStorage426.shift)
          .map: i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            // The "p" key is built from the int v, not from i.
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // Option skips a null parse result, leaving position k unset.
            Option(t).foreach: r =>
              contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Turns contents into rune to positions, so {1->A, 2->A, 3->B} gives A->[1,2] and B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      // Keys join a prefix and the palette index, so entry 12 uses "42612".
      c.method_71469(s"426${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())
      // Arrays keep the order of v, so index j refers to the same position in every array.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      val (p1, p2) = v
        .map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      /* Missing heap values are written as 0 */
      c.method_71473(s"x${i}0", x0.toArray.map(_ match { case null => 0; case x => x }))
      c.method_71473(s"x${i}1", x1.toArray.map(_ match { case null => 0; case x => x }))
      c.method_71473(s"x${i}2", x2.toArray.map(_ match { case null => 0; case x => x }))
      c.method_71473(s"x${i}3", x3.toArray.map(_ match { case null => 0; case x => x }))
      i += 1
    {}

end RuneStorage426

private[mica] object RuneStorage426:
  /**
   * readData also uses this value as the entry count.
   */
  val shift: RuneShift.RuneShift = RuneShift(426)

  final lazy given key: ComponentKey[RuneStorage426] =
    ComponentRegistry
      .getOrCreate(class_2960.method_60655("mica", "runes426"), classOf[RuneStorage426])
