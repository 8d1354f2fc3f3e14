/*
 * Keeps a per-world component that maps packed long keys to runes, alongside four integer maps
 * keyed the same way. Reading may clear every map, then fills runes from indexed key and id
 * entries, but only when the stored count equals the shift of 140. Writing groups keys by rune,
 * skips empty runes and stores each group under a running index: the rune's namespace and path,
 * the split halves of each key, and the four integer values per key in matching order.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import RuneShift.*
import net.minecraft.util.Identifier
import net.minecraft.world.World

private[mica] case class RuneStorage140(override val world: World,
                               override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                               override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                               override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                               override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                               override val heap3: Long2IntMap = new Long2IntOpenHashMap()
                              ) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage140

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data lacking it replaces all five maps instead of merging into
    // them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing count reads as -1, which matches no shift, so nothing is loaded.
    c.method_71425("c", -1) match
      case RuneStorage140.shift =>
        val data = for i <- 0L until RuneStorage140.shift yield
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        for (_, k, v, p) <- data do
          val t = Identifier.method_12829(p)
          // Option drops a null identifier, so such an entry leaves contents unchanged.
          Option(t).foreach {r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
      case _ => ()

  override def writeData(c: WriteView): Unit = 
    // positions grouped by the rune stored at them, empty runes skipped
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Every key suffix written in one pass shares this index, so the arrays of one rune group line
    // up.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("140" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the order of v, so index n in every x array belongs to the n-th key in
      // h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override lazy given ComponentKey[RuneStorage140.this.Concrete] = RuneStorage140.key

private[mica] object RuneStorage140:
  val shift: RuneShift = 140
  /**
   * Registered once under mica:runes140 and shared by every instance through the class's given.
   */
  lazy given key: ComponentKey[RuneStorage140] = 
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes140"), classOf[RuneStorage140])
