/*
 * A world component that keeps a map from long keys to Rune values, with four long-to-int side
 * maps, and saves it to and loads it from storage views. readData may first clear all five maps.
 * It then reads indexed key/id pairs and sets each key to the Rune the registry returns for that
 * id. writeData groups keys by Rune, leaves out EmptyRune, and writes one numbered record per
 * Rune. Each record holds the Rune's namespace and path, its unpacked keys, and the four side-map
 * values for those keys.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import RuneShift.RuneShift

private[mica] case class RuneStorage25 (
  world : World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap (),
  heap1: Long2IntMap = new Long2IntOpenHashMap (),
  heap2: Long2IntMap = new Long2IntOpenHashMap (),
  heap3: Long2IntMap = new Long2IntOpenHashMap ()
) extends AbstractRuneStorage  {
  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue (EmptyRune)

  override type Concrete = RuneStorage25
  override def readData(c: ReadView): Unit =
    // Clearing only happens when "m" reads true, which is also the default. Otherwise loaded
    // entries are laid over the existing ones.
    if (c.method_71433 ("m", true)) {
      contents.clear ()

      heap0.clear ()
      heap1.clear ()
      heap2.clear ()
      heap3.clear ()
    }

    // Only a stored count of exactly 25 loads entries; any other value, including the -1 default
    // for a missing "c", reads nothing.
    c.method_71425 ("c", -1L) match {
      case RuneStorage25.shift =>
        val info =
          for (i <- 0L until RuneStorage25.shift) yield {
            val k = c.method_71425 (s"k$i", 0)
            val v = c.method_71424 (s"v$i", 0)
            // The id string is looked up by the value read under "v", not by i. It falls back to
            // the empty rune key's text.
            val p = c.method_71428 (s"p$v", emptyRuneKey.toString)

            (i, k, v, p)
          }

        for ((i, k, _, p) <- info) {
          // Option skips a null parse result, so that key keeps its previous rune.
          for (r <- Option (Identifier.method_12829 (p))) {
            contents.asScala.update (k, summon [HasRegistry[Rune]] method_63535 (r))
          }
        }
      case _ => ()
    }

  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = (contents.asScala.groupMap(_._2)(_._1)) - EmptyRune

    // The index i gives each Rune's fields a shared suffix, in map iteration order.
    var i =0
    for ((k, v) <- palette) {
      val ns = summon[HasRegistry[Rune]].registryFor method_10221 k

      c.method_71469 ("25" + i, ns.method_12836())
      c.method_71469 ("p" + i, ns.method_12832())

      val (h,l) = (v map unpackLong).unzip
      c.method_71473 ("h" + i, h.toArray)
      c.method_71473 ("d" + i, l.toArray)

      // Index j of the h, d and x arrays all refer to the same key v(j). For i=1, heap2 is written
      // as "x12".
      val (p1, p2) = (v map (x => ((heap0(x), heap1 (x)), (heap2(x), heap3 (x))))).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries come back as null and are stored as 0
      c.method_71473 ("x" + i + 0, x0.toArray.map (_.asInstanceOf[Int]))
      c.method_71473 ("x" + i + 1, x1.toArray.map (_.asInstanceOf[Int]))
      c.method_71473 ("x" + i + 2, x2.toArray.map (_.asInstanceOf[Int]))
      c.method_71473 ("x" + i + 3, x3.toArray.map (_.asInstanceOf[Int]))

      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage25.key
}

private[mica] object RuneStorage25 {
  val shift : RuneShift = RuneShift (25)
  final lazy given key: ComponentKey[RuneStorage25] = ComponentRegistry getOrCreate (Identifier method_60655 ("mica", "runes25"), classOf[RuneStorage25])
}
