/*
 * Persists a world-bound map from long keys to runes, plus four long-to-int side tables, as a
 * synced component. Writing groups keys by rune into indexed entries, each holding the rune's
 * registry id, its keys split by unpackLong and the per-key side-table values. Reading clears the
 * maps when the "m" flag is true or absent, then restores key-to-rune entries only when the stored
 * "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import Duck.{*, given}
import net.minecraft.class_2960
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.ladysnake.cca.api.v3.component.sync.AutoSyncedComponent
import org.ladysnake.cca.api.v3.component.sync.PlayerSyncPredicate
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage271(
  val world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage, PlayerSyncPredicate, AutoSyncedComponent {
  // With this default, lookups of absent keys return EmptyRune instead of null.
  contents defaultReturnValue EmptyRune
  override type Concrete = RuneStorage271

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other "c" value, including the -1 default when "c" is absent, leaves the maps as they
    // are after the optional clear.
    c.method_71425("c", -1L) match {
      case RuneStorage271.shift => for {
        i <- 0L until RuneStorage271.shift
        k = c.method_71425(s"k$i", 0L)
        v = c.method_71424(s"v$i", 0)
        p = c.method_71428(s"p$v", emptyRuneKey.toString)
        // A null parse result becomes None, so that key is skipped and keeps its previous entry.
        r <- Option(class_2960.method_12829(p))
      } contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    val palette =
      contents
      .groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((p, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(p)
      c.method_71469(s"271$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = (for (x <- v) yield unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = (for (x <- v) yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  /**
   * Delegates to the companion's key, so every instance shares one registration.
   */
  override final lazy given ComponentKey[Concrete] = RuneStorage271.key
}

private[mica] object RuneStorage271 {
  val shift: RuneShift = 271
  final lazy given key: ComponentKey[RuneStorage271] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes271"), classOf[RuneStorage271])
}
