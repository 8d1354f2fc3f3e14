/*
 * Holds a map from long keys to Rune values plus four long-to-int side tables, and saves and loads
 * them through the game's storage views as a registered component. Reading may clear all maps,
 * then loads entries only when the stored "c" tag equals the shift value. Writing groups keys by
 * rune into a palette and writes, per palette entry, the rune's identifier, the split keys and the
 * four tables' values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ ComponentKey, ComponentRegistry }
import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.util.Identifier
import net.minecraft.storage.{ ReadView, WriteView }
import net.minecraft.world.World
import RuneShift._

private[mica]
case class RuneStorage754(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage754

  override given ComponentKey[Concrete] = RuneStorage754.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a missing "m" means a full reset; false merges loaded entries
    // into existing state.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1L) match
      // Any other tag, including the -1 default, leaves the maps as they are.
      case RuneStorage754.shift =>
        (0L until RuneStorage754.shift)
          .map{ i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach{ case (i, k, v, p) =>
            val t = Identifier.method_12829(p)

            // A null identifier skips that key, keeping its current entry.
            Option(t) foreach{ r =>
              contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).method_63535(r)
            }
          }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    import c.*
    // Keys mapped to EmptyRune are dropped, so they are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).method_10221(k)
      method_71469(s"754$i", ns.method_12836)
      method_71469(s"p$i", ns.method_12832)

      // Keys are split by unpackLong into two arrays in the same order as the heap arrays, so
      // index j in each refers to one key.
      val (h, l) = v.map(unpackLong).unzip
      method_71473(s"h$i", h.toArray)
      method_71473(s"d$i", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val ((x0, x1), (x2, x3)) = (p1.unzip, p2.unzip)

      // missing heap entries come back as null and are stored as 0
      method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

private[mica] object RuneStorage754:
  /**
   * Serves both as the format tag matched against "c" and as the number of entries read.
   */
  val shift: RuneShift = 754
  given key: ComponentKey[RuneStorage754] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes754"), classOf[RuneStorage754])
