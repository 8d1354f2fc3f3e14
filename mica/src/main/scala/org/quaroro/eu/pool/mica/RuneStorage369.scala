/*
 * Keeps a per-world table from long keys to runes plus four long-to-int maps, and loads or saves
 * it through the game's read and write views. readData may first clear every map, then fills
 * contents only when the stored marker "c" equals shift. writeData groups keys by rune and writes
 * one numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import Duck._

import scala.collection.convert.ImplicitConversions._

private[mica] case class RuneStorage369(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage369
  override given ComponentKey[Concrete] = RuneStorage369.key
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true when absent, so a load replaces the current state unless the data
    // explicitly says otherwise.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // only format version 369 is understood; anything else is ignored
    c.method_71425("c", -1L) match {
      case RuneStorage369.shift => (0L until RuneStorage369.shift)
        .map { i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The name is looked up by the read value v, not by i; a missing entry falls back to the
          // empty rune's key.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach {
          case (i, k, v, p) =>
            // A null parse result becomes None, so an unparsable name leaves that key unchanged.
            Option(Identifier.method_12829(p))
              .foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys; e.g. keys 5 and 9 both holding rune A give A -> (5, 9).
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"369$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each key into two parts, stored as parallel arrays in the keys' order.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The heap values follow the same key order, so index j in every array of a block describes
      // the same key.
      val (p1, p2) = v
        .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x))
      i += 1
    }
  }
}

private[mica] object RuneStorage369 {
  val shift: RuneShift = org.quaroro.eu.pool.mica.RuneShift(369)
  given key: ComponentKey[RuneStorage369] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes369"),
    classOf[RuneStorage369]
  )
}
