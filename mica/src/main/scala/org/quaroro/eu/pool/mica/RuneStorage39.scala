//> using target.scope compile
//> using target.platform jvm
//> using target.jvm 21

package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import org.ladysnake.cca.api.v3
import net.minecraft.class_2960
import net.minecraft.storage.{ ReadView, WriteView }

import net.minecraft.world.World
import RuneShift.*

/**
 * Keeps one rune per packed long position in contents, plus four int maps keyed by the same
 * positions; writeData reads all five maps for every position held in contents.
 */
private[mica] case class RuneStorage39(world: World,
                                         contents: Long2ObjectMap[Rune] =
                                           Duck.mkMap(),
                                         heap0: Long2IntMap =
                                           new Long2IntOpenHashMap(),
                                         heap1: Long2IntMap =
                                           new Long2IntOpenHashMap(),
                                         heap2: Long2IntMap =
                                           new Long2IntOpenHashMap(),
                                         heap3: Long2IntMap =
                                           new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  import scala.collection.convert.ImplicitConversions.*

  override type Concrete = RuneStorage39

  // Looking up a position that has no entry returns EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  // "m" requests a full reset; "c" must carry this storage's shift (39)
  override def readData(c: ReadView): Unit =
    // When this flag is set (it defaults to true if absent), all five maps are cleared before
    // loading, which drops any old entries.
    if c.method_71433("m", true) then
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()

    // Loading only happens when the stored shift equals 39; any other value, including the default
    // -1 when absent, leaves the maps untouched.
    c.method_71425("c", -1) match
      case RuneStorage39.shift =>
        // Reads one record for each index below the shift; each record's path is looked up under
        // "p" plus its v value and defaults to the empty rune's key.
        0L.until(RuneStorage39.shift)
          .map: i =>
              val k = c.method_71425("k" + i, 0)
              val v = c.method_71424("v" + i, 0)
              val p = c.method_71428("p" + v, emptyRuneKey.toString)
              (i, k, v, p)
          .foreach: (i, k, v, p) =>
            // Option skips indexes whose path doesn't parse to an identifier; each parsed one
            // overwrites the rune at position k.
            Option(class_2960.method_12829(p)).foreach: r =>
                contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  // One entry per distinct non-empty rune: its id, its packed positions and their four heap values
  override def writeData(c: WriteView): Unit =
    // Inverts contents into a map from rune to positions, so {5→A, 9→A, 3→EmptyRune} becomes
    // {A→[5, 9]}.
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune

    // Suffix shared by every key written for one palette entry; it goes up by one per rune.
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("39" + i, ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each position splits into two halves written as parallel arrays, so index j of h and d
      // belongs to the same position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are gathered in the same position order as h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap values are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override given v3.component.ComponentKey[Concrete] =
    RuneStorage39.key
  end given

end RuneStorage39

private[mica] object RuneStorage39:
  val shift: RuneShift = RuneShift(39)

  /**
   * getOrCreate hands back the same key each time this id is requested.
   */
  given key: v3.component.ComponentKey[RuneStorage39] =
    v3.component.ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes39"),
      classOf[RuneStorage39]
    )
end RuneStorage39
