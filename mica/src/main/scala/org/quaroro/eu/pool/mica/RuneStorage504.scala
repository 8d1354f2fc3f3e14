/*
 * Persists a per-world map from long keys to runes, plus four long-to-int tables, as a component
 * registered under the companion's key. readData may first wipe all five maps. It then reads
 * indexed key and palette entries back into contents, but only when the stored count equals the
 * shift value. writeData groups keys by rune into a palette. For each rune it writes the
 * identifier, the keys split by unpackLong, and the four table values per key, all under the same
 * index.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap }

private[mica] object RuneStorage504:
  val shift = RuneShift(504)

  final given key: ComponentKey[RuneStorage504] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes504"), classOf[RuneStorage504])

private[mica] case class RuneStorage504
 (world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap)
extends AbstractRuneStorage:
  override type Concrete = RuneStorage504
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage504.key

  override def readData(c: ReadView) =
    // The flag defaults to true, so all maps are reset unless the data explicitly disables it.
    if (c.method_71433("m", true)) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    end if

    c.method_71425("c", -1L) match
    case RuneStorage504.shift =>
      (0L until RuneStorage504.shift)
        .map { i =>
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }
        .foreach { case (_, k, _, p) =>
          // Strings that don't parse as an identifier yield null and are skipped, leaving that
          // key's existing entry untouched.
          Option(Identifier.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
    case _ => ()

  override def writeData(c: WriteView) =
    // Inverts contents into rune to keys, e.g. keys 5 and 9 both holding rune A give A to [5, 9],
    // with EmptyRune entries dropped so they are never saved.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k,v0) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("504" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h,l) = v0.map(unpackLong).unzip

      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Table values are looked up per key in the same order as the keys, so x{i}0 through x{i}3
      // line up index-for-index with h{i} and d{i}.
      val (p1, p2) = v0.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip

      // missing heap values (null) are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData
