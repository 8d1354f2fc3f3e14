/*
 * Holds a per-world component that maps long keys to Rune values, plus four long-to-int side
 * tables, and moves them to and from saved data. The companion object fixes the format marker 517
 * and registers the component key that the class's given resolves to. readData can clear every
 * map, then loads entries only when the stored marker equals that shift. writeData groups keys by
 * rune, so each distinct non-empty rune is written once, with its keys and side-table values as
 * parallel arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
private[mica] object RuneStorage517 {
  val shift: RuneShift.RuneShift = 517

  given key: ComponentKey[RuneStorage517] =
      ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes517"), classOf[RuneStorage517])
}
private[mica] case class RuneStorage517(
      world: class_1937,
      contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),

      heap0: Long2IntMap = new Long2IntOpenHashMap,
      heap1: Long2IntMap = new Long2IntOpenHashMap,
      heap2: Long2IntMap = new Long2IntOpenHashMap,
      heap3: Long2IntMap = new Long2IntOpenHashMap,
    ) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune rather than null, which writeData then drops from its
  // palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage517
  import RuneStorage517.given

  override given ComponentKey[Concrete] = RuneStorage517.key

  /**
   * The clear flag defaults to true, so data lacking it empties all five maps before loading; a
   * missing marker reads as -1 and skips loading.
   */
  override def readData(c: class_11368): Unit =
    // Handling clear
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Format validation; any other storage shift is ignored
    c.method_71425("c", -1L) match
      case RuneStorage517.shift ⇒
        (0L until RuneStorage517.shift).map { i ⇒
            val k =  c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0 )
            val p = c.method_71428("p"+ v  , emptyRuneKey.toString())
            (i, k, v, p)
          }
          .foreach((_, k, _, p) ⇒
            val t = class_2960.method_12829(p)
            if t != null then
              contents(k) = byHavingRegistry[Rune].method_63535(t)
          )
      case _ => ()
    end match
  end readData

  override def writeData(c: class_11372): Unit =
    // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→B} gives A→[1,2] and B→[3].
    val palette = (contents.groupMap(x ⇒ x._2)(x ⇒ x._1) - EmptyRune)
    var i = 0
    for (k, v) ← palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("517" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Storing additional properties
      val (p1, p2) = v.map(x ⇒ ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473("x" + i + "0", x01.toArray.map(x ⇒ x.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(x ⇒ x.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(x ⇒ x.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(x ⇒ x.asInstanceOf[Int]))
      i     += 1
    end for
  end writeData
end RuneStorage517
