/*
 * Saves and loads, for one world, a map from long keys to runes plus four long-to-int side tables,
 * and registers itself as the component keyed mica:runes613. readData may clear all five maps
 * first, then restores runes only when the stored count field equals the shift of 613. writeData
 * groups keys by rune into a palette. For each palette slot it writes the rune identifier's
 * namespace and path, the two halves of each key, and that key's four side-table values.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.{*, given}

private[mica] case class RuneStorage613(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {

  override type Concrete = RuneStorage613

  final override given ComponentKey[Concrete] = RuneStorage613.key

  // Keys that are absent read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit = {
    // The maps are cleared unless "m" is stored as false. Its default is true, so a missing flag
    // also clears them.
    if (
      c.method_71433("m", true)
    ) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any other value, including the default -1 when "c" is absent, leaves contents untouched.
    c.method_71425("c", -1) match {
      case RuneStorage613.shift =>
        0L.until(RuneStorage613.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            // The identifier string is read under "p" plus v. If it is missing, it falls back to
            // the empty rune's key.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach {
            case (i, k, v, p) =>
              val t = class_2960.method_12829(p)
              // An identifier that fails to parse gives null, so Option skips it instead of
              // inserting.
              Option(t).foreach(r => contents.asScala.update(k, summon[class_2385[Rune]].method_63535(r)))
          }
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // For example, keys 1 and 5 holding rune A become A -> (1, 5). The EmptyRune group is dropped
    // from the palette.
    val palette = (contents.asScala.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    palette foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(
        "613" + i,
        ns.method_12836
      )
      c.method_71469(
        "p" + i,
        ns.method_12832()
      )
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four side-table arrays follow the same key order as h and d, so index j in each refers
      // to one key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x))
      i = i + 1
    }
  }
}

private[mica] object RuneStorage613 {
  val shift: RuneShift = 613

  final given key: ComponentKey[RuneStorage613] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes613"),
    classOf[RuneStorage613]
  )
}
