/*
 * Keeps a map from long positions to runes, plus four long-to-int maps, as a world component, and
 * moves them to and from save views. readData can clear every map, then reads up to 199 numbered
 * position and id entries into contents. writeData groups positions by rune and writes, for each
 * rune, its id parts, the unpacked positions and the four heap values for each position.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage199 (world: World,
                                         contents: Long2ObjectMap[Rune] = Duck.mkMap (),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap (),
                                         heap1: Long2IntMap = new Long2IntOpenHashMap (),
                                         heap2: Long2IntMap = new Long2IntOpenHashMap (),
                                         heap3: Long2IntMap = new Long2IntOpenHashMap ()
                                        ) extends AbstractRuneStorage {
  override type Concrete = RuneStorage199
  import scala.collection.convert.ImplicitConversions.*

  final override given ComponentKey[Concrete] = RuneStorage199.key

  // Absent positions read as EmptyRune rather than null.
  contents.defaultReturnValue (EmptyRune)

  override def readData(c: ReadView): Unit = {

    // The flag defaults to true, so a view without "m" replaces the old contents instead of
    // merging into them.
    if ( c.method_71433 ("m", true) ) {
      contents.clear ()
      heap0.clear ()
      heap1.clear ()
      heap2.clear ()
      heap3.clear ()
    }

    // Only a count of exactly 199 is handled; any other value, including the -1 default, reads
    // nothing.
    c.method_71425 ("c", -1) match {
      case RuneStorage199.shift =>
        for {
          i <- 0L until RuneStorage199.shift
          k = c.method_71425 ("k" + i, 0)
          v = c.method_71424 ("v" + i, 0)
          p = c.method_71428 ("p" + v, emptyRuneKey.toString)
        } {
          // An id string that fails to parse yields null, and that entry is skipped. The "p" key
          // is indexed by the "v" value, not by i.
          val t = class_2960.method_12829(p)
          if (t != null) {
            contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(t)
          }
        }
      case _ => ()
    }

  }
  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // i numbers the distinct non-empty runes. For example, contents {5→A, 9→A, 7→B} gives A→[5,9]
    // and B→[7], at indices 0 and 1 in the map's iteration order.
    var i = 0
    palette foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)

      c.method_71469("199" + i, ns.method_12836 ())
      c.method_71469("p" + i, ns.method_12832 ())

      // unpackLong splits each position into two parts, stored as parallel arrays, so entry j of
      // "h" and "d" describes the same position.
      val (h, l) = v.map( unpackLong(_) ).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map( x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // Null heap values are written as 0.
      c.method_71473("x" + i + "0", x0.toArray.map( x => {if (x == null) 0 else x} ))
      c.method_71473("x" + i + "1", x1.toArray.map( x => {if (x == null) 0 else x} ))
      c.method_71473("x" + i + "2", x2.toArray.map( x => {if (x == null) 0 else x} ))
      c.method_71473("x" + i + "3", x3.toArray.map( x => {if (x == null) 0 else x} ))

      i += 1
    }

  }
}
private[mica] object RuneStorage199 {
  val shift: RuneShift.RuneShift = RuneShift(199)
  /**
   * Registered under namespace mica, path runes199.
   */
  given key : ComponentKey[RuneStorage199] = ComponentRegistry.getOrCreate (class_2960.method_60655 ("mica", "runes199"), classOf[RuneStorage199])
}
