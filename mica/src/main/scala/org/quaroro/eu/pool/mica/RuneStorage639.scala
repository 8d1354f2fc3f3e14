/*
 * Keeps per-world state that maps long keys to runes, alongside four long-to-int tables, as a
 * component keyed by "mica" and "runes639". readData can clear all five maps, then loads entries
 * only when the stored "c" value equals 639. writeData groups keys by rune and writes one numbered
 * block per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica
import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage639:
  /**
   * Serves as both the loop bound in readData and the "c" value required for loading.
   */
  val shift: RuneShift = 0x27f

  final given key: ComponentKey[RuneStorage639] =
    ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes639"), classOf[RuneStorage639])

private[mica] case class RuneStorage639 (world: class_1937,
                                         contents: Long2ObjectMap[Rune] = mkMap (),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap (),
                                         heap1: Long2IntMap = new Long2IntOpenHashMap (),
                                         heap2: Long2IntMap = new Long2IntOpenHashMap (),
                                         heap3: Long2IntMap = new Long2IntOpenHashMap ()) extends AbstractRuneStorage:
  // Lookups of absent keys yield EmptyRune rather than null.
  contents defaultReturnValue EmptyRune
  override type Concrete = RuneStorage639

  final override given ComponentKey[Concrete] = RuneStorage639.key
  
  override def readData (c: class_11368): Unit =
    // A missing "m" defaults to true and clears everything, so old entries survive only when it is
    // stored as false.
    if c method_71433 ("m", true) then
      contents.clear ()
      heap0.clear (); heap1.clear (); heap2.clear (); heap3.clear ()

    // Any other value, including the default -1, skips loading.
    c method_71425 ("c", -1) match
      case RuneStorage639.shift =>
        for
          i <- 0L until RuneStorage639.shift
          k = c method_71425 (s"k$i", 0)
          v = c method_71424 (s"v$i", 0)
          // The name entry is chosen by v, not i, and falls back to the empty rune's id.
          p = c method_71428 (s"p$v", mica.emptyRuneKey.toString)

          // Option drops a null parse, leaving key k unset.
          r <- Option (class_2960 method_12829 p)
        do contents.update (k, byHavingRegistry[Rune].method_63535 (r))
      case _ => ()
  end readData

  override def writeData (c: class_11372): Unit =
    // Inverts to rune -> keys, so {5->A, 9->A, 7->B} gives A->[5,9], B->[7], with EmptyRune
    // dropped.
    val palette = contents.groupMap (_._2) (_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune] method_10221 k
      c method_71469 (s"639$i", ns.method_12836 ())
      c method_71469 (s"p$i", ns.method_12832 ())

      val (h, l) = (v map unpackLong).unzip
      c method_71473 (s"h${i}", h.toArray)
      c method_71473 (s"d${i}", l.toArray)

      // Position j in each x array matches key j in h and d.
      val (p1, p2) = (for x <- v yield (heap0 (x), heap1 (x)) -> (heap2 (x), heap3 (x))).unzip
      val (x01, x11) = p1.unzip; val (x21, x31) = p2.unzip
      c method_71473 (s"x${i}0", x01.toArray map (x => if x == null then 0 else x))
      c method_71473 (s"x${i}1", x11.toArray map (x => if x == null then 0 else x))
      c method_71473 (s"x${i}2", x21.toArray map (x => if x == null then 0 else x))
      c method_71473 (s"x${i}3", x31.toArray map (x => if x == null then 0 else x))

      i += 1
    end for
  end writeData
