/*
 * Keeps a world component that maps long keys to runes, alongside four long-to-int tables,
 * registered under the mica/runes152 key. readData may clear all five maps, then refills runes
 * from indexed k/v/p entries when the stored "c" matches the shift. writeData groups keys by rune
 * and writes one numbered block per distinct rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] object RuneStorage152 {
  import RuneShift.*

  /**
   * Lazy, so the key is fetched or created on first use and then reused.
   */
  lazy given key: ComponentKey[RuneStorage152] = 
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes152"), classOf[RuneStorage152])

  val shift: RuneShift = RuneShift(152)
}

private[mica] case class RuneStorage152(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage152
  import Rune.given
  inline def concrete = this
  import RuneStorage152.key

  final override lazy given ComponentKey[Concrete] = key

  // Absent keys read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The "m" flag defaults to true, so data without it replaces the current state instead of
    // merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1): @annotation.switch) match
      // A missing "c" reads as -1 and falls to the empty case, which leaves the maps untouched.
      case RuneStorage152.shift =>
        (0L until RuneStorage152.shift)
          .map(i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString())
            (i, k, v, p)
          )
          .foreach {
            case (i, k, v, p) => {
              val t = Identifier.method_12829(p)
              // Each key's v selects which p string names its rune. A null identifier leaves that
              // key unset.
              Option(t).foreach(t =>
                contents.update(k, byHavingRegistry.method_63535(t))
              )
            }
          }
      case _ => ()
  }

  override def writeData(c: WriteView) = {
    // Inverts contents into rune to keys. For example, keys 1 and 5 holding rune R give R -> (1,
    // 5).
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune 
    // i numbers the palette slots and is shared by every array written for one rune.
    var i = 0
    palette.foreach(
      (k, v) => {
        val ns = registryFor(byHavingRegistry).method_10221(k) 
        c.method_71469(s"152$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Heap values follow v's order, so element j of each x array matches element j of h and d.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing entries come back as null and are written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int])) 
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int])) 
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int])) 
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int])) 
        i += 1
      }
    ) 
  }
