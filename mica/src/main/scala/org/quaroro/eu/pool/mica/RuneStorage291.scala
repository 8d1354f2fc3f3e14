/*
 * Stores a per-world component that maps packed long keys to Rune values, with four long-to-int
 * side maps alongside. readData can clear every map, then rebuilds entries only when the stored
 * count equals shift, resolving each identifier string through the Rune registry. writeData groups
 * keys by Rune and writes one indexed palette entry per Rune: its identifier parts, the two arrays
 * unpackLong yields, and the four side-map columns.
 */
package org.quaroro.eu.pool.mica
import net.minecraft.class_1937
import net.minecraft.class_11372
import net.minecraft.class_11368
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.jdk.CollectionConverters.*
import RuneShift.RuneShift
import net.minecraft.class_2960
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] object RuneStorage291 {
  val shift: RuneShift = 291
  given key: ComponentKey[RuneStorage291] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes291"), classOf[RuneStorage291])
}

private[mica] case class RuneStorage291(world: class_1937, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
  override type Concrete = RuneStorage291
  contents.defaultReturnValue(EmptyRune) // else the default return is `null`, which is unfriendly :3
  override final given ComponentKey[Concrete] = RuneStorage291.key
  override def readData(c: class_11368) =
    // The flag defaults to true, so data without "m" also clears all five maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val count = c.method_71425("c", -1L)
    // Entries are read only when the count is exactly 291; any other value, including the -1
    // default, leaves the maps as they are.
    count match
      case RuneStorage291.shift =>
        for
          i <- 0L until count
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          val t = class_2960.method_12829(p)
          // A stored string that does not parse gives null, and its key is skipped rather than
          // set.
          if t != null then
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(t))
      case _ => ()

  override def writeData(c: class_11372) =
    // This inverts the map into Rune to keys and drops EmptyRune, so empty slots are never
    // written.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    // i numbers the palette entries, so two Runes write keys ending in 0 and then 1.
    var i = 0
    palette.foreach({ (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("291" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries come back as null and are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1
    })
}
