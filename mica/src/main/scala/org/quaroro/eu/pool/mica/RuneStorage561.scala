/*
 * Keeps a per-world component that maps packed long positions to runes, plus four long-to-int
 * tables keyed the same way, and moves them to and from saved data. readData can wipe every map,
 * then restores runes only when the stored "c" value matches shift. writeData groups positions by
 * rune and writes each group under one palette index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.`fastutil`.longs.Long2IntOpenHashMap
import it.unimi.dsi.`fastutil`.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] object RuneStorage561 {
  val shift: RuneShift.RuneShift = RuneShift(561)
  /**
   * Lazy, so the key is registered under the mica runes561 id on first use.
   */
  final lazy given key: ComponentKey[RuneStorage561] = ComponentRegistry.getOrCreate[RuneStorage561](class_2960.method_60655("mica", "runes561"), classOf[RuneStorage561])
}

private[mica] case class RuneStorage561(val world: World, val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](), val heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = new Long2IntOpenHashMap(), val heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = new Long2IntOpenHashMap(), val heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = new Long2IntOpenHashMap(), val heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
  // Missing positions read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage561
  override final lazy given ComponentKey[Concrete] = RuneStorage561.key

  override def readData(c: ReadView): Unit = {
    // Clears all five maps when "m" is true or absent, so a load replaces state instead of merging
    // into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1L) match {
      case RuneStorage561.shift => (0L until RuneStorage561.shift).map(i => {
        val k = c.method_71425("k" + i, 0L)
        val v = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString)
        (i, k, v, p)
      })
      case _ => IndexedSeq.empty
    }).foreach((_, k, v, p) => Option(class_2960.method_12829(p)).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r))))
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without the empty rune
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    palette.foreach((k, v) => {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("561" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each position splits through unpackLong into the "h" and "d" arrays, so a rune at three
      // positions gives two arrays of length three.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // Null table entries are written as 0.
      c.method_71473("x" + i + "0", x0.toArray[Integer].map(x => if x == null then 0 else x: Int))
      c.method_71473("x" + i + "1", x1.toArray[Integer].map(x => if x == null then 0 else x: Int))
      c.method_71473("x" + i + "2", x2.toArray[Integer].map(x => if x == null then 0 else x: Int))
      c.method_71473("x" + i + "3", x3.toArray[Integer].map(x => if x == null then 0 else x: Int))
      i += 1
    })
  }
}
