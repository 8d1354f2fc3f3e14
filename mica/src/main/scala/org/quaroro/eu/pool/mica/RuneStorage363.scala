/*
 * Keeps a map from long positions to Rune values, plus four long-to-int side tables, as a world
 * component registered under the key held by the companion object. readData may first clear every
 * map. It then reads the numbered entries only when the stored "c" tag equals the companion's
 * shift, and resolves each palette id through the Rune registry. writeData groups positions by
 * rune, leaves out EmptyRune, and writes one numbered slot per rune holding its id, its split
 * positions and its four side-table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage363(world: World,
                                   override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                   override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                   override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                   override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                   override val heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage:
  // Lookups of absent positions return EmptyRune instead of null, and writeData removes EmptyRune
  // from its palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage363
  override def readData(c: ReadView): Unit =
    import c.{method_71425 as long, method_71428 as string, method_71433 as boolean, method_71424 as int}
    // The "m" flag defaults to true, so data without it replaces all maps; false merges the read
    // entries into the current ones.
    if boolean("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" reads as -1, which never equals the shift, so nothing is loaded; only a stored
    // value of 363 takes the loop below.
    long("c", -1L) match
      case RuneStorage363.shift =>
        0L.until(RuneStorage363.shift).map{
          i=>
            val k = long(s"k$i", 0L)
            val v = int(s"v$i", 0)
            // The palette id is looked up by the value v, not by i, and falls back to the empty
            // rune's key.
            val p = string(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
        }
          .foreach{
            case (_,k,_,p) =>
              val t: class_2960 = class_2960.method_12829(p)
              // unparsable ids are skipped
              Option(t).foreach{ r => contents.update(k, byHavingRegistry[Rune].method_63535(r)) }
          }
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune; each rune gets one numbered palette slot
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Slot counter for the palette, so each rune's id, positions and side values all carry the
    // same suffix.
    var i = 0
    palette.foreach{  (k, v) =>
      val ns: class_2960 = registryFor[Rune].method_10221(k)
      c.method_71469(s"363$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each position is split by unpackLong into two halves written as parallel arrays, so index
      // j in h, d and the x arrays describes one position.
      val (h,l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (x00, x10) = v.map{
        x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = (x00.unzip,x10.unzip)
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0._1.toArray.map(x => if x eq null then 0 else x))
      c.method_71473(s"x${i}1", x0._2.toArray.map(x => if x eq null then 0 else x))
      c.method_71473(s"x${i}2", x1._1.toArray.map(x => if x eq null then 0 else x))
      c.method_71473(s"x${i}3", x1._2.toArray.map(x => if x eq null then 0 else x))
      i += 1
    }
  override given ComponentKey[Concrete] = RuneStorage363.key
private[mica] object RuneStorage363:
  import RuneShift.*

  val shift: RuneShift = 363
  given key: ComponentKey[RuneStorage363] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes363"), classOf[RuneStorage363])
