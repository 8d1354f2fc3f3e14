/*
 * Keeps, for one world, a rune per long position key plus four parallel int maps, and copies them
 * to and from keyed serialized data. readData clears all five maps when the "m" flag reads true,
 * which is also its default. Only when the "c" value matches shift does it read indexed entries
 * and resolve each stored identifier through the Rune registry into contents. writeData groups
 * positions by rune and writes one numbered group per rune: its id parts, the split position keys
 * and the four heap values.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.jdk.CollectionConverters.*
import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11372
import net.minecraft.class_11368

private[mica] case class RuneStorage559(
  override val world: class_1937,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // positions without an entry read back as the empty rune
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage559
  
  override def readData(c: class_11368): Unit =
    // All five maps are cleared together so the heap maps never keep values for positions dropped
    // from contents.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    c.method_71425("c", -1L) match
      case RuneStorage559.shift =>
        for
          i <- 0L until RuneStorage559.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // Option turns a null parse result into None, so entries whose text yields no identifier
          // are skipped.
          Option(class_2960.method_12829(p)).foreach: r =>
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    
  
  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->B} gives A->[1,2] and B->[3];
    // empty-rune positions are dropped.
    val palette = contents.asScala.groupMap((_, v) => v)((k, _) => k) - EmptyRune
    
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("559" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        
        // Heap values follow v's order, so index j in every array written for a group describes
        // the same position.
        val (p1, p2) = v.map(i => ((heap0(i), heap1(i)), (heap2(i), heap3(i)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(x => if x eq null then 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if x eq null then 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if x eq null then 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if x eq null then 0 else x.intValue))
        i += 1
    
  
  override given ComponentKey[Concrete] = RuneStorage559.key

end RuneStorage559

private[mica] object RuneStorage559:
  val shift: RuneShift.RuneShift = RuneShift(559)
  
  given key: ComponentKey[RuneStorage559] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes559"), classOf[RuneStorage559])
end RuneStorage559
