/*
 * Keeps a rune per packed long position in a map, alongside four int side tables keyed by the same
 * positions, and saves and loads it as a component through ReadView and WriteView. Loading
 * restores only runes, and only when the stored count "c" equals shift. Saving groups positions by
 * rune into indexed palette entries and writes parallel arrays for each entry. The companion
 * supplies the component key that the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage165
  ( override val world: World
  , override val contents: Long2ObjectMap[Rune] = Duck.mkMap()
  , override val heap0: Long2IntMap = Long2IntOpenHashMap()
  , override val heap1: Long2IntMap = Long2IntOpenHashMap()
  , override val heap2: Long2IntMap = Long2IntOpenHashMap()
  , override val heap3: Long2IntMap = Long2IntOpenHashMap()
  ) extends AbstractRuneStorage {
  // positions missing from contents read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage165

  override def readData(c: ReadView): Unit = {
    // When "m" is absent or true, every map is emptied first, so the load replaces state; when it
    // is false, loaded runes are added over the existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any other "c", including the default -1 when the key is absent, skips loading entirely.
    c.method_71425("c", -1l) match {
      case RuneStorage165.shift =>
        for
          i <- 0l until RuneStorage165.shift
          t = {
            val key = c.method_71425("k" + i, 0l)
            val v = c.method_71424("v" + i, 0)
            // the rune id is looked up through the palette index v
            (i, key, v, c.method_71428("p" + v, emptyRuneKey.toString))
          }
          k0 = t._2
          p0 = t._4
          k = class_2960.method_12829(p0)
          // A palette string that fails to parse gives null, and that position is skipped, so it
          // keeps reading as EmptyRune.
          if k != null
        do
          contents.asScala(k0) = byHavingRegistry[Rune].method_63535(k)
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // one palette entry per rune, holding every packed position that has it
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    for
      (t, i) <- palette.zipWithIndex
      r = registryFor(byHavingRegistry[Rune]).method_10221(t._1)
    do
      c.method_71469("165" + i, r.method_12836())
      c.method_71469("p" + i, r.method_12832())

      // unpackLong splits each position into two values, stored as two arrays in the same order as
      // the positions.
      val (h, l) = t._2.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // The four side-table values of each position go into four arrays in that same order, and a
      // null value is written as 0.
      val (p1, p2) = t._2.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473("x" + i + "0", x01.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x11.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x21.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x31.toArray.map(x => if (x == null) 0 else x.intValue))
  }

  override given ComponentKey[Concrete] = RuneStorage165.key
}

private[mica] object RuneStorage165 {
  val shift: RuneShift.RuneShift = RuneShift(165)

  /**
   * Registered under the id mica:runes165 with this class as the component type.
   */
  given key: ComponentKey[RuneStorage165] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes165"), classOf[RuneStorage165])
}
