/*
 * Keeps, for one world, a map from long keys to runes plus four int tables keyed by the same
 * longs, and moves them to and from saved data as a registered component. Reading replaces the
 * maps (or merges into them when flag "m" is false) and loads only data whose version is 626.
 * Writing groups keys by rune and emits one numbered block per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions.given

private[mica] case class RuneStorage626(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage626
  // Lookups of absent keys return EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so the maps are cleared unless "m" is stored as false.
    if c.method_71433("m", true) then { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear() }
    val version = c.method_71425("c", -1L)
    // only data format 626 is understood; anything else is ignored
    version match
      // When "c" is missing its default of -1 matches nothing and the data is ignored.
      case RuneStorage626.shift =>
        (for
          i <- 0L until RuneStorage626.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        yield (i, k, v, p)).foreach { (i, k, v, p) =>
          // Option turns a null parse result into None, so that entry is skipped.
          Option(Identifier.method_12829(p)).foreach { r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
        }
      case _ => ()
    end match
  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys: if keys 1 and 2 both hold rune A, this yields A mapped
    // to 1 and 2, and EmptyRune is dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("626" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split by unpackLong, and both halves are kept in key order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are read for the same keys in the same order, so index n of every x array
      // matches index n of h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  override given ComponentKey[Concrete] = RuneStorage626.key

private[mica] object RuneStorage626:
  /**
   * 626 is both the accepted version and the number of indexed entries read.
   */
  val shift: RuneShift = 626
  given key: ComponentKey[RuneStorage626] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes626"), classOf[RuneStorage626])
