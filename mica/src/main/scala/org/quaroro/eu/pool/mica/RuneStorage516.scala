/*
 * Holds a map from long keys to Rune values plus four long-to-int side maps, as a component under
 * mica:runes516. writeData groups keys by rune into a palette and writes, for each entry, the
 * rune's id and parallel arrays of split keys and side-map values. readData may clear all five
 * maps, then fills contents only when the stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView
import collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage516(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = Long2IntOpenHashMap(), heap1: Long2IntMap = Long2IntOpenHashMap(), heap2: Long2IntMap = Long2IntOpenHashMap(), heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage {
  override type Concrete = RuneStorage516;

  // Missing keys yield EmptyRune instead of null, so writeData can drop EmptyRune from the
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    def readEntry(i: Long) = {
      val k = c.method_71425("k" + i, 0L)
      val v = c.method_71424("v" + i, 0)
      val p = c.method_71428("p" + v, emptyRuneKey.toString)
      (i, k, v, p)
    };
    c.method_71425("c", -1L) match {
      // With shift at 516, indices 0 to 515 are read; any other "c" value, including the -1
      // fallback, loads nothing.
      case RuneStorage516.shift =>
        (0L until RuneStorage516.shift).map(readEntry)
          .foreach { case (i, k, v, p) =>
            // A null identifier becomes None and is skipped, leaving that key unset.
            Option(Identifier.method_12829(p)).foreach { case r => contents(k) = byHavingRegistry[Rune].method_63535(r) }}
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, contents {1→A, 2→A, 3→B} gives palette {A→[1, 2], B→[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune;
    var i = 0;
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k);
      c.method_71469("516" + i, ns.method_12836());
      c.method_71469("p" + i, ns.method_12832());
      val (h, l) = v.map(unpackLong(_)).unzip;
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Side-map values follow the order of v, so index j in h, d and each x array refers to the
      // same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip;
      val (x0, x1) = p1.unzip;
      val (x2, x3) = p2.unzip;
      // absent heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // One counter suffixes every key written for a palette entry.
      i += 1
    }
  }
  override final given ComponentKey[Concrete] = RuneStorage516.key;
}

private[mica] object RuneStorage516 {
  val shift: RuneShift.RuneShift = 516;

  given key: ComponentKey[RuneStorage516] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes516"), classOf[RuneStorage516]);
}
