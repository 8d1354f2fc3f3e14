/*
 * Keeps a map from long positions to runes plus four int maps keyed by the same positions, and
 * moves them to and from keyed read and write views. readData may first clear every map, then
 * fills contents only when the stored count equals shift. writeData groups contents by rune and
 * writes one numbered block of arrays per rune. The companion supplies shift and the component key
 * this instance exposes as its given.
 */
package org.quaroro.eu.pool.mica
import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import RuneShift.RuneShift
import Duck.*
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage438(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of missing positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage438

  override def readData(c: class_11368): Unit =
    // Key "m", with true as fallback, decides whether all five maps are emptied before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any "c" other than 438, including the -1 fallback when absent, loads nothing.
    c.method_71425("c", -1) match
      case RuneStorage438.shift =>
        for
          i <- 0L until RuneStorage438.shift
          k = c.method_71425(s"k${i}", 0)
          v = c.method_71424(s"v${i}", 0)
          p = c.method_71428(s"p${v}", emptyRuneKey.toString)
        do
          // An identifier that fails to parse gives null, so that entry is skipped.
          Option(class_2960.method_12829(p)).foreach(r =>
            contents(k) = summon[HasRegistry[Rune]].method_63535(r)
          )
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    // i numbers blocks in the grouped map's iteration order, so block 0 is whichever rune it
    // yields first.
    for (k, v) <- palette do
      val ns = registryFor(summon[HasRegistry[Rune]]).method_10221(k)
      c.method_71469(s"438${i}", ns.method_12836)
      c.method_71469(s"p${i}", ns.method_12832)
      // unpackLong turns each position into a pair, stored as two parallel arrays where entry j of
      // both rebuilds position j.
      val (h, l) = v.map(unpackLong(_)).unzip

      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      val (p1, p2) =
        // A position absent from a heap map reads as that map's default return value.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given ComponentKey[Concrete] = RuneStorage438.key

private[mica] object RuneStorage438:
  val shift: RuneShift = 438

  /**
   * Returns the existing key for mica:runes438, registering it on first use.
   */
  given key: ComponentKey[RuneStorage438] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes438"),
    classOf[RuneStorage438]
  )
