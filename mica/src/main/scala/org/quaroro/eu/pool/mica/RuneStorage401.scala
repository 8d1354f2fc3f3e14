/*
 * Stores a component mapping long keys to runes, plus four long-to-int side tables, and moves it
 * through a key-value serializer. Reading can clear all five maps, then loads entries only when
 * the stored "c" value equals the shift constant. Writing groups keys by rune and writes each
 * group's identifier, split keys and side-table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage401(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage401

  override def readData(c: class_11368): Unit = {
    import RuneShift.given
    // The "m" flag defaults to true, so input without it still starts from empty maps.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // A missing "c" reads as -1L, which never matches 401, so nothing is loaded.
    c.method_71425("c", -1L) match {
      case RuneStorage401.shift =>
        (0L until RuneStorage401.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The identifier key is indexed by the read value v, not by the loop index i.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        .foreach: (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // Identifiers that fail to parse come back null and are skipped.
          Option(t).foreach: r =>
            contents.put(k, summon[class_2385[Rune]].method_63535(r))
      case _ => ()
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts the map: keys 5L and 9L holding rune A become A -> (5L, 9L).
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(summon[class_2385[Rune]]).method_10221(k)
      c.method_71469(s"401$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key is split into two halves, stored as parallel arrays.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries come back as null and are stored as 0
      c.method_71473(s"x$i" + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x$i" + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x$i" + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x$i" + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))

      i += 1
  }

  final override given ComponentKey[RuneStorage401.this.Concrete] = RuneStorage401.key
}

private[mica] object RuneStorage401 {
  val shift: RuneShift.RuneShift = 401

  /**
   * Registers the component key under mica:runes401.
   */
  final given key: ComponentKey[RuneStorage401] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes401"),
    classOf[RuneStorage401]
  )
}
