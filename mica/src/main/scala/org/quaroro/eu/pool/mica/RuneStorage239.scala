/*
 * Keeps, for one world, a map from long keys to Rune values plus four long-to-int side tables,
 * registered as a component under the companion's key. readData may clear all five maps, then
 * loads entries only when the stored count equals shift, resolving each palette identifier through
 * the Rune registry. writeData groups keys by rune and writes, per rune, its identifier, its keys
 * split by unpackLong, and each key's four side-table values.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.util.Identifier

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage239(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:

  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage239

  override def readData(c: ReadView): Unit =
    // The flag under "m" defaults to true, so data lacking it replaces all five maps instead of
    // merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
      
    // Any other count, including the -1 default when "c" is absent, skips loading entirely.
    c.method_71425("c", -1L) match
      case RuneStorage239.shift =>
        for
          i  <- 0L until RuneStorage239.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The identifier is found through palette index v, so several keys can share one "p"
          // entry.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = Identifier.method_12829(p)
          // An unparsable identifier gives null, and that key is skipped.
          Option(t) foreach { r =>
            contents.asScala(k) = byHavingRegistry[Rune].method_63535(r)
          }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3].
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("239" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key becomes two ints, written as parallel arrays h and d.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The four side-table values per key end up in four arrays aligned with h and d.
      val (p1, p2) = v.map(x => heap0(x) -> heap1(x) -> (heap2(x) -> heap3(x))).unzip
      val (x0, x1) = p1.unzip; val (x2, x3) = p2.unzip
      // Missing heap entries come back as null and are stored as 0.
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      // Entries are numbered in the palette's iteration order.
      i += 1
    end for
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage239.key

private[mica] object RuneStorage239:
  val shift: RuneShift = 239
  /**
   * Fetches or creates the component key with id mica:runes239.
   */
  given key: ComponentKey[RuneStorage239] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes239"), classOf[RuneStorage239])
