/*
 * Persists a per-world table from long keys to Rune values, alongside four long-to-int tables kept
 * per key. readData, when the "m" lookup yields true, clears all five maps, then loads entries
 * only if the stored "c" value equals RuneStorage647.shift. For each index up to shift it reads a
 * key, a palette index and an identifier string, and stores the Rune the registry resolves for it.
 * writeData groups keys by Rune and writes one numbered block per Rune: its identifier, the split
 * keys and the four table values for each key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import Defs.{*, given}
import Duck.{*, given}
import RuneShift.{*, given}

private[mica] case class RuneStorage647(world: class_1937,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import RuneStorage647.*
  override type Concrete = RuneStorage647
  override given ComponentKey[Concrete] = RuneStorage647.key
  // Missing keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368) =
    if c.method_71433("m",true)
    then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c",-1L) match
      case RuneStorage647.shift =>
        val in = for i <- 0L until RuneStorage647.shift yield
          val k = c.method_71425("k"+i,0)
          val v = c.method_71424("v"+i,0)
          val p = c.method_71428("p"+v,emptyRuneKey.toString)
          (i,k,v,p)
        in.foreach: (i,k,v,p) =>
          // A null parse result becomes None, so that entry is skipped.
          Option(class_2960.method_12829(p)).foreach: r =>
            contents.update(k, summon[class_2385[Rune]].method_63535(r))
      case _ => ()
  override def writeData(c: class_11372) =
    val palette =
      // Inverts key→Rune into Rune→keys and drops EmptyRune, e.g. {1→A, 2→A, 3→EmptyRune} becomes
      // {A→[1,2]}.
      contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers each group in iteration order; the number is the suffix of all that group's fields.
    var i = 0
    for (k,v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("647"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h"+i,h.toArray)
      c.method_71473("d"+i,l.toArray)
      // Per key, gathers heap0 to heap3 values in the same order as the keys written above.
      val (p1,p2) = v.map: x =>
        (heap0(x),heap1(x)) -> (heap2(x),heap3(x))
      .unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1

private[mica] object RuneStorage647:
  /**
   * Must match the stored "c" value for readData to load anything, and also bounds its entry loop.
   */
  val shift = RuneShift(647)
  given key: ComponentKey[RuneStorage647] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica","runes647"),
    classOf[RuneStorage647]
  )
