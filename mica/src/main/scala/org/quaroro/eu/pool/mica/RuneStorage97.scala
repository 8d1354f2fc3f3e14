/*
 * A component that maps packed long positions to runes, with four position-to-int side tables, and
 * moves them through read and write views. Reading can clear all five maps, then loads entries
 * only when a stored value equals the shift, resolving each rune from its registry by identifier.
 * Writing groups positions by rune, so each rune's identifier is stored once, alongside parallel
 * arrays of split positions and side-table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.sync.AutoSyncedComponent
import org.ladysnake.cca.api.v3.component.sync.PlayerSyncPredicate
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import RuneShift.*
import Duck.*

import scala.collection.convert.ImplicitConversions.*

/** Rune storage for shift 97.
 *
 *  EmptyRune is the default return value of contents, so Long2ObjectMap.get returns it for missing positions.
 */
private[mica] case class RuneStorage97 (
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap (),
  heap0: Long2IntMap = new Long2IntOpenHashMap (),
  heap1: Long2IntMap = new Long2IntOpenHashMap (),
  heap2: Long2IntMap = new Long2IntOpenHashMap (),
  heap3: Long2IntMap = new Long2IntOpenHashMap ()
)
 extends AbstractRuneStorage
 with PlayerSyncPredicate with AutoSyncedComponent :

  override type Concrete = RuneStorage97

  // Running in the constructor body, this applies to any map passed in, not just the default one.
  contents.defaultReturnValue (EmptyRune)

  override def readData (c: class_11368): Unit =
    // The flag defaults to true, so data lacking it clears all five maps before loading.
    if c.method_71433 ("m", true) then // clear
      contents.clear ()
      heap0.clear ()
      heap1.clear ()
      heap2.clear ()
      heap3.clear ()
    // A missing value reads as -1, which differs from the shift and falls to the no-op case, so
    // nothing loads.
    c.method_71425 ("c", -1L) match
      case RuneStorage97.shift =>
        for
          r <- 0L until RuneStorage97.shift
          k =  c.method_71425 (s"k$r", 0L)
          v =  c.method_71424 (s"v$r", 0)
          // The name is keyed by the entry's value, not its index, and falls back to the empty
          // rune's key when absent.
          p =  c.method_71428 (s"p$v", emptyRuneKey.toString)
        do
          // Wrapping in Option makes a null parse result skip the entry instead of storing it.
          Option (class_2960.method_12829 (p)).foreach: t =>
            contents (k) = summon[class_2385[Rune]].method_63535 (t)
      case _ => ()

  override def writeData (c: class_11372): Unit =
    import scala.language.unsafeNulls
    // Inverting the map gives one position list per rune, e.g. {1->A, 2->A, 3->B} becomes
    // {A->[1,2], B->[3]}; empty-rune positions are dropped and never written.
    val palette = contents.groupMap (_._2) (_._1) - EmptyRune
    for ((k, v), i) <- palette.zipWithIndex do
      val ns = registryFor (byHavingRegistry[Rune]).method_10221 (k)
      c.method_71469 (s"97$i", ns.method_12836 ())
      c.method_71469 (s"p$i", ns.method_12832 ())
      // Each packed position splits into two halves, written as parallel arrays in the same order
      // as the side-table arrays below.
      val (h, l) = v.map (unpackLong).unzip
      c.method_71473 (s"h$i", h.toArray)
      c.method_71473 (s"d$i", l.toArray)
      val (p1, p2) = v.map (t => ((heap0 (t), heap1 (t)), (heap2 (t), heap3 (t)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473 (s"x${i}0", x0.toArray.map (_.asInstanceOf[Int]))
      c.method_71473 (s"x${i}1", x1.toArray.map (_.asInstanceOf[Int]))
      c.method_71473 (s"x${i}2", x2.toArray.map (_.asInstanceOf[Int]))
      c.method_71473 (s"x${i}3", x3.toArray.map (_.asInstanceOf[Int]))
      
  end writeData

  /**
   * Links every instance to the companion's key.
   */
  override final given ComponentKey[Concrete] = RuneStorage97.key

end RuneStorage97

private[mica] object RuneStorage97:

  val shift: RuneShift = RuneShift (97)

  /**
   * Fetches or creates the key under mica:runes97 for this class.
   */
  final given key: ComponentKey[RuneStorage97] = ComponentRegistry
    .getOrCreate (class_2960.method_60655 ("mica", "runes97"), classOf[RuneStorage97])

end RuneStorage97
