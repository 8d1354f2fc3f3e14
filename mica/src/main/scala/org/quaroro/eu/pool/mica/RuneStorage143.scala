/*
 * Holds a world's runes keyed by packed long positions, plus four parallel int maps on the same
 * positions, and moves them through read and write views. Reading may clear every map, then loads
 * indexed entries only when the stored count tag equals the companion's shift. Writing groups
 * positions by rune and emits each rune's identifier with its position and heap arrays under one
 * index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage143(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Absent positions read back as EmptyRune, not null; writeData drops that rune from its palette,
  // so such positions are never written.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage143

  final override lazy given ComponentKey[Concrete] = RuneStorage143.key
  
  override def readData(c: ReadView): Unit = 
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match 
      // A missing "c" tag defaults to -1, which fails this equality match and skips loading.
      case RuneStorage143.shift => for {
          i <- (0L until RuneStorage143.shift)
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          // An unparsable path yields no identifier, so that entry is skipped.
          r <- Option(class_2960.method_12829(p))
        } do
          contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  end readData
      

  override def writeData(c: WriteView): Unit = 
    // positions grouped by the rune stored at them
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    // Shared suffix tying one rune's name, position and heap arrays together, e.g. runes A and B
    // get 0 and 1 in palette iteration order.
    var i = 0
    for (k, v) <- palette
      do
        val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("143" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) =
          v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip

        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
  end writeData
  

private[mica] object RuneStorage143:
  /**
   * Used both as the expected tag and as the entry count that readData loops over.
   */
  val shift: RuneShift.RuneShift = RuneShift(143)

  final lazy given key: ComponentKey[RuneStorage143] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes143"), classOf[RuneStorage143])
