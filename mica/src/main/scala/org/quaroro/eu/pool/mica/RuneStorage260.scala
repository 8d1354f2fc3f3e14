/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, registered as a component under the companion's key. readData may clear everything,
 * then rebuilds rune entries from indexed keys only when the stored count equals shift. writeData
 * groups positions by rune and writes one indexed block per rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.*

private[mica] case class RuneStorage260(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  // Absent positions read as EmptyRune instead of null; writeData drops EmptyRune, so such entries
  // are never saved.
  this.contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage260
  override given ComponentKey[Concrete] = RuneStorage260.key
  override def readData(c: class_11368) =
    // Clearing happens only when the flag under "m" is set, which defaults to true; when it is
    // false, loaded entries are merged into the existing ones.
    if c.method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    (c.method_71425("c", -1L): @annotation.switch) match
      // Any other count, including the -1 default when "c" is absent, loads nothing.
      case RuneStorage260.shift =>
        (0L until RuneStorage260.shift)
          .map: i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach:
            case (_, k, _, p) =>
              // Strings that do not parse to an identifier are skipped rather than stored.
              Option(class_2960.method_12829(p)).foreach: r =>
                this.contents.update(k, byHavingRegistry.method_63535(r))
      case _ => ()
  override def writeData(c: class_11372) =
    // rune -> packed positions holding it
    val palette = this.contents
      .groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469(s"260$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        // unpackLong splits each position into two parallel arrays, so index j in h and d belongs
        // to the same position.
        val (h, l) = (for x <- v yield unpackLong(x)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        val (p1, p2) = {
          for x <- v yield
            (
              (this.heap0.apply(x), this.heap1.apply(x)),
              (this.heap2.apply(x), this.heap3.apply(x)))
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // A null heap value is saved as 0.
        c.method_71473(s"x$i" + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x$i" + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x$i" + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x$i" + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1

private[mica] object RuneStorage260:
  val shift: RuneShift.RuneShift = 260
  given key: ComponentKey[RuneStorage260] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes260"), classOf[RuneStorage260])
