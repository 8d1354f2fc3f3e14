/*
 * Keeps, per world, a map from long keys to Runes plus four parallel long-to-int heap maps, and
 * moves them through ReadView/WriteView save data. writeData writes one numbered block per Rune
 * species. readData may clear every map, then reloads contents only when the stored "c" value
 * matches shift. The companion's key is exposed as a given.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap,Long2IntOpenHashMap,Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey,ComponentRegistry}
import net.minecraft.storage.{ReadView,WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

/* ─────────────────────────────────────────────────────────────────────── */
/** A mica Rune storage for a world. */
private[mica]
case class RuneStorage109
  ( override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage109
  // Absent keys then read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  /* ────────────────────────────────────────────────────── readData ─── */
  override
  def readData (c: ReadView): Unit =
    // "m" defaults to true, so data lacking it replaces all five maps; when false, loaded entries
    // merge over existing ones.
    if c.method_71433("m", true) then
      contents.clear
      heap0   .clear
      heap1   .clear
      heap2   .clear
      heap3   .clear
    // A missing "c" (-1) or any value other than shift skips loading.
    c.method_71425("c", -1L) match
    case RuneStorage109.shift =>
      ( for
          i <- (0L until RuneStorage109.shift)
          k  = c.method_71425(s"k$i", 0L)
          v  = c.method_71424(s"v$i", 0 )
          p  = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i,k,v,p)
      ).foreach: (i,k,v,p) =>
        val t = Identifier.method_12829(p)
        // Option drops a null parse result, so that entry is skipped.
        Option(t).foreach: r =>
          contents(k) = byHavingRegistry.method_63535(r)
    case _ => ()

  /** Writes palettized: each Rune type (“species”) is spelled by its
      Identifier; its keys and heap values are written as int arrays.
  */
  /* ───────────────────────────────────────────────────── writeData ─── */
  override
  def writeData (c: WriteView): Unit =
    // Inverts contents: {5→A, 9→A, 7→B} becomes {A→[5,9], B→[7]}; EmptyRune gets no block.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Within a block, entry j of the h, d and x arrays belongs to the same key.
    for ((k,v),i) <- palette.iterator.zipWithIndex do
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"109$i", ns.method_12836)
      c.method_71469(s"p$i" , ns.method_12832)
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1,p2) =
        (for k <- v yield ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // boxed heap values; a null entry is written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

  final override lazy
  given ComponentKey[Concrete] = RuneStorage109.key

end RuneStorage109 // class

/* ─────────────────────────────────────────────────────────────────────── */
private[mica]
object RuneStorage109:

  /**
   * Serves readData as both the expected "c" tag and the entry count.
   */
  val shift: RuneShift.RuneShift = RuneShift(109)

  final lazy
  given key: ComponentKey[RuneStorage109] =
    // Lazy, so mica:runes109 is fetched or registered on first use.
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes109"),
      classOf[RuneStorage109],
    )

end RuneStorage109 // object
