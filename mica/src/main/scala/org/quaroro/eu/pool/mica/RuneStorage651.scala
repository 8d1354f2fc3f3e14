/*
 * Persists a per-world rune table: contents maps long keys to runes, and four long-to-int maps
 * hold extra values per key. readData may clear all five maps, then restores entries only when the
 * stored "c" matches shift. writeData groups keys by rune, skips EmptyRune, and writes each
 * group's registry id, unpacked keys and heap values under index-suffixed names.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960
import RuneShift.RuneShift
import net.minecraft.class_11372
import net.minecraft.class_11368
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

/** Retard spacing-based infinity runes.
 *                                            ↓ 4 * sizeof(Int)
 *               real shift: 0           ~    651    ~    4096
 */
// TODO: make a test plan for validating manual packing and unpacking of longs in rune storage, for all possible values in 12 bits and 13 bits. !!!!!!
private[mica] case class RuneStorage651 (
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0:    Long2IntMap          = new Long2IntOpenHashMap(),
  val heap1:    Long2IntMap          = new Long2IntOpenHashMap(),
  val heap2:    Long2IntMap          = new Long2IntOpenHashMap(),
  val heap3:    Long2IntMap          = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage { 

  import RuneStorage651.shift

  // Absent keys then read as EmptyRune, not fastutil's null default.
  locally { contents.defaultReturnValue(EmptyRune) }
  override type Concrete = RuneStorage651

  override def readData(c: class_11368): Unit =
    import c.*
    // "m" defaults to true, so a record without it also clears every map first.
    if method_71433("m", true)
    then Seq(contents, heap0, heap1, heap2, heap3) foreach (_.clear)
    // A missing "c" reads as -1, which never matches shift, so nothing loads.
    method_71425("c", -1L) match
      // Entries load only when "c" equals shift.
      case `shift` =>
        (0L until shift).map(i=> {
          val k = method_71425(s"k$i", 0L + 0)
          val v = method_71424(s"v$i", 0 + 0)
          // The id is looked up by the value read from v$i, not by i; an absent id falls back to
          // the empty rune key.
          val p = method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p) })
        .foreach {case (i, k, v, p) => {
          val t = class_2960 method_12829 p
          // Option skips a null parse result, leaving contents unchanged for k.
          Option(t).foreach(r => contents.update(
            k, byHavingRegistry[Rune].method_63535(r) )) }}
      case _ => ()

  override def writeData(c: class_11372): Unit =
    import c.*
    // Inverts contents so each rune maps to every key holding it.
    val m = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    m.foreach{(k,v) => {
      val ns = registryFor[Rune].method_10221(k)
      // The name is shift followed by the index, e.g. "6510" for the first group.
      method_71469(s"${shift}$i", ns.method_12836)
      method_71469(s"p$i", ns.method_12832)
      // Each key splits into two parts, stored as parallel arrays h and d.
      val (h, l) = v.map(unpackLong(_)).unzip
      method_71473(s"h$i", h.toArray)
      method_71473(s"d$i", l.toArray)
      // The four heap values per key become four arrays aligned with h and d.
      val (p1, p2) = v.map(x=> (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      method_71473(s"x${i}0", x0.toArray.map(x => x.asInstanceOf[Int]))
      method_71473(s"x${i}1", x1.toArray.map(x => x.asInstanceOf[Int]))
      method_71473(s"x${i}2", x2.toArray.map(x => x.asInstanceOf[Int]))
      method_71473(s"x${i}3", x3.toArray.map(x => x.asInstanceOf[Int]))
      i += 1
    }}

  override final given ComponentKey[Concrete] = RuneStorage651.key
}

private[mica] object RuneStorage651 {

  val shift: RuneShift = 651
  /**
   * Gets or creates the component key for id mica:runes651.
   */
  final given key: ComponentKey[RuneStorage651] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes651"), classOf[RuneStorage651])
}
