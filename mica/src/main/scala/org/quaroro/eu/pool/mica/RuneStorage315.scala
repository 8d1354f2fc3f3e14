/*
 * Keeps one world's map from packed long positions to runes, plus four long-to-int side tables,
 * and loads and saves it as a world component under the key "runes315". readData can clear all
 * five maps, then fills contents only when the stored value "c" equals 315. writeData groups
 * positions by rune, leaves out the empty rune, and writes each rune's identifier parts, its split
 * positions and its four side-table values under names ending in that rune's index.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.Duck.mkMap
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

private[mica] case class RuneStorage315(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  // Missing keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage315
  override def readData(c: ReadView): Unit =
    // The flag "m" defaults to true, so the maps are also cleared when it is absent; when it is
    // false, loaded entries go on top of the current ones.
    if c.method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    
    inline val shift = 315L
    // Any other value, including the -1 default when "c" is absent, adds nothing.
    c.method_71425("c", -1) match
      case `shift` =>
        for
          (_, k, v, p) <- (0L until shift)
            .map { i =>
              val k = c.method_71425(s"k${i}", 0)
              val v = c.method_71424(s"v${i}", 0)
              // The identifier is looked up by the value v, not by the index i; a missing entry
              // falls back to the empty rune's key.
              val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
              (i, k, v, p)
            }
          // Text that does not parse as an identifier gives None, so that entry is skipped.
          t <- Option(Identifier.method_12829(p))
        do
            contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
    
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    // The index ties together all names written for one rune, so the first rune writes "3150",
    // "p0", "h0", "d0" and "x00" to "x03".
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"315$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each packed position into two parts, which are written as two parallel
      // arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Positions missing from a side table take that map's default return value.
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    
  override given ComponentKey[Concrete] = RuneStorage315.key
  

private[mica] object RuneStorage315:
  val shift: RuneShift = 315
  /**
   * Both the companion and each instance expose this one registered key as their given
   * ComponentKey.
   */
  given key: ComponentKey[RuneStorage315] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica","runes315"), classOf[RuneStorage315])
