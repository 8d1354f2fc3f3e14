/*
 * Keeps a per-world map from packed long positions to runes, plus four long-keyed int tables, and
 * moves them to and from saved component data. Reading may first clear all five maps, then loads
 * runes only when the stored layout tag equals the 538 shift. Writing groups positions by rune and
 * stores, per group index, the rune identifier, split positions and table values as parallel
 * arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.`map AsScala`
import net.minecraft.class_2960
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

private[mica] case class RuneStorage538(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap             = new Long2IntOpenHashMap(),
  heap1: Long2IntMap             = new Long2IntOpenHashMap(),
  heap2: Long2IntMap             = new Long2IntOpenHashMap(),
  heap3: Long2IntMap             = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune, and writeData drops that rune from its palette,
  // so empty cells are never written.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage538
  
  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without it replaces the current contents instead of
    // merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
      
    // only the 538 layout is accepted; anything else is ignored
    c.method_71425("c", -1) match
      case RuneStorage538.shift =>
        for
          i <- 0L until RuneStorage538.shift
          k  = c.method_71425("k" + i, 0)
          v  = c.method_71424("v" + i, 0)
          p  = c.method_71428("p" + v, emptyRuneKey.toString)
        do
          // A string that does not parse as an identifier gives null and is skipped, leaving
          // position k unchanged.
          Option(class_2960.method_12829(p)).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
      case _ => ()
  
  override def writeData(c: class_11372): Unit =
    // positions grouped by the rune stored at them, empty cells left out
    val palette: Map[Rune, Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    var i                                            = 0
    for
      (k, v) <- palette
    do
      val ns: class_2960 = registryFor(byHavingRegistry[Rune]) method_10221 k
      c.method_71469("538" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      val (h, l)             = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Values are gathered in the same order as v, so each x array lines up element by element
      // with the h and d arrays.
      val (p1, p2)           = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1)           = p1.unzip
      val (x2, x3)           = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage538.key

private[mica] object RuneStorage538:
  val shift: RuneShift = RuneShift(538)

  /**
   * The component path is "runes" followed by the shift's string form.
   */
  final given key: ComponentKey[RuneStorage538] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes" + shift), classOf[RuneStorage538])
