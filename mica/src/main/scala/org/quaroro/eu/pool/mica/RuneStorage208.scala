//> using scala "3.7"
//> using jvm "21"
//> using options -experimental -Wunused:all

package org.quaroro.eu.pool.mica

import net.minecraft as mc
import mc.world.World
import mc.class_2960

import it.unimi.dsi.{fastutil as fu}
import fu.longs.{Long2IntOpenHashMap, Long2ObjectMap, Long2IntMap}
import mc.storage.ReadView
import mc.storage.WriteView

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

/**
 * Holds a rune per long key in contents plus four int tables that share those keys; writeData
 * emits all five grouped by rune, and readData refills contents.
 */
private[mica] case class RuneStorage208(
  world: World,
  contents: Long2ObjectMap[Rune] = (Duck.mkMap()),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
  ) extends AbstractRuneStorage:
  import RuneStorage208.*

  type Concrete = RuneStorage208

  // Missing keys read back as EmptyRune rather than null, which is why writeData can drop
  // EmptyRune as a single group.
  contents.defaultReturnValue(EmptyRune)


  override def readData(c: ReadView): Unit = {
    // When method_71433 on "m" (default true) gives true, every map is emptied first, so the read
    // replaces the state instead of merging into it.
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Records load only when the "c" entry equals shift; any other value, including the default
    // -1, leaves contents as they were.
    c.method_71425("c", -1) match {
      case `shift` =>
        (0L until shift)
          .map: i =>
            val k = c.method_71425("k"+i, 0)
            val v = c.method_71424("v"+i, 0)
            // The path is looked up by the "v" value, not by the index i, so several indices can
            // share one path entry.
            val p = c.method_71428("p"+v, emptyRuneKey.toString)
            (i, k, v, p)

          .foreach: (i, k, v, p) =>
              val t = class_2960.method_12829(p)
              // A null result from method_12829 skips that record without touching contents.
              Option(t).foreach: r =>
                contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    }

  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents
      .groupMap((_, v) => v)((k, _) => k)
      .-(EmptyRune)

    var i = 0
    for pp <- palette do {
      val (k, v) = pp
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(shift+"" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each position is split by unpackLong into two parts, written as parallel arrays under "h"
      // and "d" with the same palette index.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      {
        val (p1, p2) =
            v.map: x =>
              (heap0(x), heap1(x)) -> (heap2(x), heap3(x))
            .unzip

        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip

        // Null entries become 0 so these arrays stay the same length and order as the position
        // arrays.
        c.method_71473("x"+i+"0", x0.toArray.map(x => if(x == null) 0 else x))
        c.method_71473("x"+i+"1", x1.toArray.map(x => if(x == null) 0 else x))

        c.method_71473("x"+i+"2", x2.toArray.map(x => if(x == null) 0 else x))
        c.method_71473("x"+i+"3", x3.toArray.map(x => if(x == null) 0 else x))
      }

      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage208.key

private[mica] object RuneStorage208 {
  import RuneShift.*
  /**
   * Serves as the record count in readData and as the suffix of the component id.
   */
  val shift: RuneShift = 208

  final lazy given key: ComponentKey[RuneStorage208] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes"+shift),
    classOf[RuneStorage208]
  )

}
