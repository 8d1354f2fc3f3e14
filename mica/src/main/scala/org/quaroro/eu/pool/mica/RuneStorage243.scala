/*
 * Keeps a per-world component mapping long keys to runes, plus four parallel long-to-int maps, and
 * saves or loads them through read and write views. Writing groups keys by rune into an indexed
 * palette, while reading rebuilds the rune map from counted entries.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs._
import net.minecraft.class_2385
import net.minecraft.class_2960
import net.minecraft.storage._
import net.minecraft.world._
import org.ladysnake.cca.api.v3.component._

import scala.collection.convert.ImplicitConversions._

private[mica] object RuneStorage243 {

  val shift = RuneShift(243)

  /**
   * Registered under the mica:runes243 id and offered as a given, so the storage can find its own
   * key.
   */
  given key: ComponentKey[RuneStorage243] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes243"),
                                  classOf[RuneStorage243])

}

private[mica] case class RuneStorage243(
    override val world: World,
    
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap             = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap             = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap             = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap             = new Long2IntOpenHashMap())
    extends AbstractRuneStorage:
  
  override type Concrete = RuneStorage243
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override final lazy given ComponentKey[Concrete] = RuneStorage243.key
  
  override def readData(c: ReadView): Unit =
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any stored count other than the shift value, including the -1 fallback, skips loading.
    c.method_71425("c", -1) match
      case RuneStorage243.shift =>
        (0L until RuneStorage243.shift)
          .map(it => {
            val k = c.method_71425(f"k${it}", 0)
            val v = c.method_71424(f"v${it}", 0)
            // the palette entry is looked up by the stored value, not by the index
            val p = c.method_71428(f"p${v}", emptyRuneKey.toString)
            (it, k, v, p)
          })
          .foreach { case (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // Ids that fail to parse come back null and are skipped, leaving that key unset.
            Option(t).foreach(r => {
              contents.update(k, summon[class_2385[Rune]].method_63535(r))
            })
          }
      case _ => ()

  override def writeData(c: WriteView): Unit = {
    // Inverts the map to rune -> keys and drops empty runes, so {1->A, 2->A, 3->EmptyRune} gives
    // {A -> [1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    
    // Each rune gets the next index as the suffix on all its fields.
    var i = 0
    palette.foreach((k, v) => {
      val ns     = registryFor[Rune].method_10221(k)
      c.method_71469(f"243${i}", ns.method_12836())
      c.method_71469(f"p${i}", ns.method_12832())
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(f"h${i}", h.toArray)
      c.method_71473(f"d${i}", l.toArray)
      
      val (p1, p2) =
        // Heaps are read at the same keys in the same order, so index j of every x array matches
        // index j of h and d.
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1)       = p1.unzip
      val (x2, x3)       = p2.unzip
      // missing heap entries come back as null and are stored as 0
      c.method_71473(f"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    })
  }
  
end RuneStorage243
