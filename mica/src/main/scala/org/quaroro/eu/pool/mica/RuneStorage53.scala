/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int maps keyed the same
 * way, as a component registered under "mica"/"runes53". Reading can clear every map, then fills
 * contents only when the stored count matches the companion's shift. Writing groups keys by rune
 * into a palette and stores each entry's identifier, its split keys and their four int values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import Duck.mkMap
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage53(world: World,
                                        contents : Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()
                                      ) extends AbstractRuneStorage with Product with Serializable {
  override type Concrete = RuneStorage53

  override given ComponentKey[Concrete] = RuneStorage53.key

  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The "m" flag, defaulting to true, wipes all five maps before reading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Only a stored count of 53 matches; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage53.shift =>
        (0L until RuneStorage53.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The identifier is found by palette index v, not by i; an absent entry falls back to
          // the empty rune's key.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }) foreach {
          (i, k, v, p) =>
            // Option drops a null parse result, so an unparsable identifier leaves key k unset.
            Option(class_2960.method_12829(p))
              .foreach(r =>
                contents.update(k, byHavingRegistry[Rune].method_63535(r))
              )
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys; e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, and
    // any EmptyRune group is dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Each palette entry gets a consecutive index that suffixes all its field names.
    var i = 0
    palette foreach {
      case (k, v) =>
        val ns = registryFor[Rune](using byHavingRegistry).method_10221(k)
        c.method_71469("53" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Keys missing from a heap map read as that map's default return value, 0 unless changed.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }

}

private[mica] object RuneStorage53 {
  val shift: RuneShift.RuneShift = RuneShift(53)
  given key: ComponentKey[RuneStorage53] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes53"), classOf[RuneStorage53])
}
