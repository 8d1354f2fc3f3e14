/*
 * Keeps a per-world component that maps packed long positions to runes, along with four int maps
 * of extra data for each position, registered under one shared component key. readData loads
 * position-to-rune entries from a read view, clearing every map first unless flag "m" is false.
 * writeData groups the positions by rune and writes a palette entry, the split positions and the
 * heap values for each rune other than EmptyRune.
 */
package org.quaroro
package eu.pool.mica

import eu.pool.mica.{Duck, EmptyRune, Rune, RuneShift}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

private[mica] object RuneStorage747 {
  import RuneShift.{*, given}
  val shift = RuneShift(747)
  /**
   * Lazy, so the registry is consulted on first use; every instance's given key delegates here, so
   * all instances share this one key.
   */
  final lazy given key: ComponentKey[RuneStorage747] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes747"), classOf[RuneStorage747])
}

private[mica] case class RuneStorage747(
    world: World,
    contents: Long2ObjectMap[Rune] =
      Duck.mkMap[Rune](), //WARNING: THIS MAP HAS A DEFAULT RETURN VALUE. THIS IS INTENTIONAL
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  // Lookups of absent positions return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage747

  override def readData(c: ReadView): Unit = {
    // A missing "m" counts as true, so a read replaces the current state; false merges the loaded
    // entries into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    for {
      (i, k, v, p) <- c.method_71425("c", -1L) match {
        case RuneStorage747.shift => { // good palette
          for {
            i <- 0L until RuneStorage747.shift
            k = c.method_71425(s"k$i", 0L)
            v = c.method_71424(s"v$i", 0)
            // The palette string is looked up by v, not i; a missing one falls back to the empty
            // rune key.
            p = c.method_71428(s"p$v", emptyRuneKey.toString)
          } yield (i, k, v, p)
        }
        case _ => IndexedSeq.empty
      }
      t = Identifier.method_12829(p)
      // Strings that yield a null identifier are skipped, leaving that position unchanged.
      if t != null
    } contents.asScala.update(k, byHavingRegistry.method_63535(t))
  }

  override def writeData(c: WriteView): Unit = {
    //notice how we skip the 0th element of the palette by pretending it doesn't exist
    for (((k, v), i) <- (contents.asScala
        .groupMap(_._2)(_._1) - EmptyRune)
        .zipWithIndex) {
      // write the palette
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"747$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // write the unpacked positions
      val (h, l) = v.map(x => unpackLong(x)).unzip
      // The h, d and x arrays all keep v's order, so index j in each refers to the same position.
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // write the data; a missing heap entry is stored as 0
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage747.key

}
