/*
 * Stores runes under long keys, alongside four long-to-int tables, and moves them to and from save
 * views. readData may first clear every map, then reads entries only when the value under "c"
 * equals shift, resolving each stored name through the rune registry. writeData groups keys by
 * rune, drops EmptyRune, and writes each rune's name parts, its unpacked keys and its four table
 * values under index-suffixed keys.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage640 (
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:

  // Absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage640
  override given ComponentKey[Concrete] = RuneStorage640.key

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so a view without it replaces all state; false merges the
    // read entries into the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any other value, including the -1 default when "c" is absent, reads nothing.
    c.method_71425("c", -1) match
      // Each index i gives key k; v only picks which "p" entry names the rune, and a name that
      // fails to parse gives null, which Option skips.
      case RuneStorage640.shift =>
        (0L until RuneStorage640.shift).map(
          i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        ).foreach(
          (_, k, _, p) =>
            val t = Identifier.method_12829(p)
            
            Option(t).foreach(
              r =>
                contents(k) = byHavingRegistry[Rune].method_63535(r)
            )
        )
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
      
    // i counts runes in palette iteration order, so every field of the nth rune carries suffix n.
    var i = 0
    // The h, d and x arrays stay parallel per key, with null table values written as 0.
    palette.foreach(
      (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
          
        c.method_71469(s"640$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x01, x11) = p1.unzip
        val (x21, x31) = p2.unzip
        
        c.method_71473(s"x${i}0", x01.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}1", x11.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}2", x21.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}3", x31.toArray.map(x => if x == null then 0 else x.intValue))
          
        i += 1
    )
  end writeData
      
end RuneStorage640
  
private[mica] object RuneStorage640:
  /**
   * Entry count that readData requires under "c", and also its loop bound.
   */
  val shift: RuneShift.RuneShift = 640

  /**
   * Fetched or created on first use.
   */
  lazy given key: ComponentKey[RuneStorage640] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes640"), classOf[RuneStorage640])
end RuneStorage640
