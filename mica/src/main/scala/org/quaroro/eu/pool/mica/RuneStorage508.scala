/*
 * Holds a world's runes keyed by packed coordinate Longs, alongside four Long-to-Int maps per
 * position, and persists them as a component. readData may first clear every map, then, when the
 * stored count matches shift, resolves each entry's identifier through the rune registry into
 * contents. writeData groups positions by rune, skips EmptyRune, and writes per-rune arrays of
 * unpacked coordinates and the four heap values. The companion builds the component key from
 * shift.
 */
package org.quaroro.eu.pool.mica

import Defs.*
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.Duck.mkMap

import scala.collection.convert.ImplicitConversions.*

/**
 * The Rune Storage, the place that stores Runes.
 * @param contents The Map from packed coordinate Long to Rune.
 */
private[mica] case class RuneStorage508(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()
                                       ) extends AbstractRuneStorage {

  // positions without a rune read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage508

  override def readData(c: class_11368): Unit = {
    // When the call on "m" with default true returns true, all five maps are emptied, so loaded
    // entries replace existing ones instead of merging with them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Entries are loaded only when the stored count "c" equals shift.
    c.method_71425("c", -1) match {
      case RuneStorage508.shift =>
        // With shift at 508, this reads indexes 0 through 507, each from its own "k" and "v" keys.
        val data = for i <- 0L until RuneStorage508.shift
          yield {
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            (i, k, v, c.method_71428("p" + v, emptyRuneKey.toString))
          }
        data.foreach((i, k, v: Int, p: String) => {
          var t = class_2960.method_12829(p)
          // A null identifier is skipped by Option instead of reaching the registry lookup.
          Option(t).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        })
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to positions; dropping EmptyRune keeps default entries out of the
    // output.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers each palette group; every key written for a group carries this index.
    var i = 0
    palette.foreach { case (k,v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("508" + i, ns.method_12836());
      c.method_71469("p" + i, ns.method_12832());
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Heap values are gathered in the same position order as the coordinate arrays.
      val (p1,p2) = v.map(x=> ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage508.key
}

private[mica] object RuneStorage508 {
  import RuneShift.*
  import RuneShift.RuneShift

  /**
   * Both the count readData checks and the component id depend on this value.
   */
  val shift: RuneShift = 508

  final given key: ComponentKey[RuneStorage508] =
    // The id includes shift, so a different shift value registers a different component.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes" + shift), classOf[RuneStorage508])

}
