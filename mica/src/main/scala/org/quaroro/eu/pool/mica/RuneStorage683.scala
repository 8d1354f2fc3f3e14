/*
 * Saves and loads a per-world map from long position keys to runes, plus four int side tables
 * keyed by the same positions, as a component registered under "mica"/"runes683". readData can
 * clear all five maps first, then fills contents from indexed entries only when the stored "c"
 * value matches the shift. writeData groups positions by rune and writes each group under its own
 * index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

private[mica] object RuneStorage683 {
  import RuneShift.*
  val shift: RuneShift = RuneShift(683)

  given key: ComponentKey[RuneStorage683] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes683"), classOf[RuneStorage683])
}

private[mica] case class RuneStorage683(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
  // Absent positions read as EmptyRune rather than null, which is why writeData can drop EmptyRune
  // as a group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage683

  override def readData(c: ReadView): Unit = {
    // Flag "m" defaults to true, so when it is absent all maps are cleared; when it is false, the
    // entries read are merged into the existing state.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1L) match {
      // Matched by equality with the shift, so any other "c", including the default -1, leaves
      // contents unchanged.
      case RuneStorage683.shift =>
        0L.until(RuneStorage683.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The id string is looked up by the value v, not by the index i; ids that fail to
            // parse come back null and are skipped by the Option wrapper.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { case (_, k, _, p) => Option(class_2960.method_12829(p)).foreach(r => contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))) }
      case _ => ()
    }
  }

  // Positions are grouped by rune; empty runes are not written.
  override def writeData(c: WriteView): Unit = (contents.asScala.groupMap(_._2)(_._1) - EmptyRune).zipWithIndex.foreach {
    case ((k, v), i) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"683$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // unpackLong splits each position into two parts, which are stored as parallel arrays h and
      // d in the same order as v.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The side-table values keep v's order, so entry j of every x array matches entry j of h and
      // d; null values are written as 0.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
  }

  override given ComponentKey[Concrete] = RuneStorage683.key
}
