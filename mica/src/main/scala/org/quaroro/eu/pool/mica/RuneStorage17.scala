/*
 * Keeps a map from long keys to runes for a world, plus four int tables keyed the same way, as a
 * registered component, and moves it to and from save data. readData rebuilds the rune map from
 * seventeen indexed key, value and id entries when the stored count matches. writeData instead
 * groups keys by rune and writes one indexed block per distinct non-empty rune. The four tables
 * are cleared on read but only ever written.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.world.World
import net.minecraft.class_2960
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage17(override val world: World,
                                       override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                       heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                       heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                       heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                       heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage {
  // Lookups of absent keys then yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage17
  final override given ComponentKey[Concrete] = RuneStorage17.key

  override def readData(c: ReadView): Unit = {
    // When the flag is absent or true, old state is wiped first; when false, read entries are
    // merged into the existing map.
    if c.method_71433("m", true) then {
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    // Only the 17-entry layout is read; any other count reads no entries
    c.method_71425("c", -1L) match
      case RuneStorage17.shift =>
        {
          for {
            i <- 0L until RuneStorage17.shift
            k = c.method_71425("k" + i, 0L)
            v = c.method_71424("v" + i, 0)
            // The id is looked up by the entry's int value, not its index, and falls back to the
            // empty rune's id.
            p = c.method_71428("p" + v, emptyRuneKey.toString())
          } yield (i, k, v, p)
        }.foreach {
          case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // A null parse result leaves that key untouched.
            for (r <- Option(t)) contents(k) = byHavingRegistry[Rune].method_63535(r)
        }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // E.g. {5→A, 9→A, 3→B} becomes A→[5,9], B→[3]; EmptyRune keys are dropped, so each block index
    // is one distinct stored rune.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette
    do
      val ns = registryFor[Rune](using byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"17${i}", ns.method_12836())
      c.method_71469(s"p${i}", ns.method_12832())
      // Splitting every key yields parallel arrays, so position j in h, d and each x array
      // describes the same key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h${i}", h.toArray)
      c.method_71473(s"d${i}", l.toArray)
      val (p1, p2) = {
        for key <- v yield
          ((heap0(key), heap1(key)), (heap2(key), heap3(key)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]));
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]));
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]));
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  }
}

private[mica] object RuneStorage17 {
  val shift: RuneShift.RuneShift = 17
  final given key: ComponentKey[RuneStorage17] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes17"), classOf[RuneStorage17])
}
