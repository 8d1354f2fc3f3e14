/*
 * Holds a world's long-keyed Rune map and four long-to-int side maps, persisted through read and
 * write views and registered as a component under "mica"/"runes99". readData can clear every map,
 * then loads entries only when the stored "c" value equals the 99 shift, resolving each entry's
 * palette identifier to a registry Rune. writeData groups keys by Rune, drops the empty group, and
 * writes per group the Rune's namespace and path, the unpacked key halves and the four side-map
 * values.
 */
package org.quaroro.eu.pool.mica

import scala.language.unsafeNulls

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.world.World
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage99(val world: World, 
  val contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  val heap0: Long2IntMap = Long2IntOpenHashMap(), val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(), val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage99

  // Absent keys read as EmptyRune instead of null, which is why writeData removes the EmptyRune
  // group.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView) =      
    if c.method_71433("m", true) then
      contents.clear()
      for m <- Seq(heap0, heap1, heap2, heap3)
      do m.clear()
    // only the 99-entry layout is understood
    c.method_71425("c", -1L) match
      // Any other value, including the -1 default when "c" is absent, loads nothing and leaves the
      // maps as they are, cleared or not.
      case RuneStorage99.shift =>
        (0L until RuneStorage99.shift).map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { case (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // Option skips a null parse result, so an unparsable identifier leaves key k unset.
          Option(t).foreach { t =>
            contents(k) = byHavingRegistry[Rune].method_63535(t)
          }
        }
      case _ => ()

  override def writeData(c: WriteView) =
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Palette groups are numbered 0, 1, 2… in iteration order.
    var i = 0
    for (k,v) <- palette
    do
      val ns = registryFor[Rune](byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("99" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // A key missing from a side map yields that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage99.key

private[mica] object RuneStorage99:
  val shift: RuneShift.RuneShift = 99
  final given key: ComponentKey[RuneStorage99] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes99"), classOf[RuneStorage99])
