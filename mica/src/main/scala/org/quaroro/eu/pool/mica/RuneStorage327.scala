/*
 * A per-world component that keeps a map from long keys to Rune values and four long-to-int side
 * maps, and loads or saves them through read and write views. Loading may first clear every map,
 * then reads the indexed key and value entries only when the stored count matches shift. Saving
 * groups keys by rune and writes each group's fields under one index suffix.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.util.Identifier
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage327(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Keys that are absent then read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage327
  final override lazy given ComponentKey[Concrete] = RuneStorage327.key
  override def readData(c: ReadView): Unit = {
    // With "m" true, which is also its default, loaded entries replace all five maps instead of
    // merging into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any other count, including the default -1, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage327.shift =>
        for {
          (_, k, _, p) <-
            for (i <- 0L until RuneStorage327.shift)
              yield {
                val k = c.method_71425("k" + i, 0L)
                val v = c.method_71424("v" + i, 0)
                val p = c.method_71428("p" + v, emptyRuneKey.toString)
                (i, k, v, p)
              }
          // Option drops null parse results, so entries whose name does not parse are skipped.
          r <- Option(Identifier.method_12829(p))
        } contents(k) = byHavingRegistry.method_63535(r)
      case _ =>
    }
  }
  override def writeData(c: WriteView): Unit = {
    // For example, contents {1->A, 2->A, 3->B} gives A->[1,2] and B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("327" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each key is split into two parts, which are kept as the parallel arrays h and d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v
        .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3((x)))))
        .unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // boxed heap values unbox to 0 when missing
      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
      // i counts palette groups, so all of one group's fields share one suffix.
      i += 1
    }
  }
}
private[mica] object RuneStorage327 {
  val shift: RuneShift.RuneShift = 327
  final lazy given key: ComponentKey[RuneStorage327] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes327"),
      classOf[RuneStorage327]
    )
}
