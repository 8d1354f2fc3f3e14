/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side tables, as
 * a component under the key mica:runes544. Reading clears all five maps unless flag m is false,
 * then loads entries only when tag c equals 544; writing emits, for each rune, its identifier, its
 * positions split in two and their side-table values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_1937
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_11368
import net.minecraft.class_11372
private[mica] case class RuneStorage544(
  world: class_1937,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  override type Concrete = RuneStorage544
  // With EmptyRune as the default return value, looking up an unset position yields EmptyRune
  // instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other value of c, including the -1 default for a missing tag, leaves the maps unchanged.
    c.method_71425("c", -1L) match
      case RuneStorage544.shift =>
        for
          i <- 0L until RuneStorage544.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // A name that fails to parse gives null, and Option makes that entry be skipped.
          r <- Option(class_2960.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  override def writeData(c: class_11372): Unit =
    // positions grouped by rune, empty cells left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Each rune gets its own index i, so all tags written for one rune share it.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"544$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473( s"h$i", h.toArray)
      c.method_71473( s"d$i", l.toArray)
      // The heap values are taken in the order of v, so each array slot matches the same slot in h
      // and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      def fix(x: java.lang.Integer) = if x == null then 0 else x.intValue()
      c.method_71473( s"x${i}0", x0.toArray.map(fix))
      c.method_71473( s"x${i}1", x1.toArray.map(fix))
      c.method_71473( s"x${i}2", x2.toArray.map(fix))
      c.method_71473( s"x${i}3", x3.toArray.map(fix))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage544.key

private[mica] object RuneStorage544:
  val shift: RuneShift.RuneShift = 544

  final lazy given key: ComponentKey[RuneStorage544] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica","runes544"),
    classOf[RuneStorage544])
