/*
 * Keeps a world-bound map from packed long keys to runes, plus four long-to-int tables, and moves
 * them through the component save views. Loading clears all state when flag "m" is missing or
 * true, then fills keys only when the stored "c" value equals 182. Saving groups keys by rune and
 * writes each rune's name parts, its keys and their four table values.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import java.io.Serializable

private[mica] object RuneStorage182:

  given key: ComponentKey[RuneStorage182] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes182"), classOf[RuneStorage182])

  val shift: RuneShift = 182
end RuneStorage182

private[mica] case class RuneStorage182(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage, Serializable:

  // Absent keys read as EmptyRune rather than null, and writeData drops that rune from its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  import scala.collection.convert.ImplicitConversions.*

  override type Concrete = RuneStorage182

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if
    // Any other stored value, including the -1 default when "c" is missing, skips loading
    // entirely.
    c.method_71425("c", -1L) match
      case RuneStorage182.shift =>
        for
          i <- 0L until RuneStorage182.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The rune name is found through the slot's index v, so slots with the same index get
          // the same rune.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        do locally {
          val t = class_2960.method_12829(p)

          // A name that fails to parse gives null, so key k is left unset.
          Option(t).foreach(r => contents(k) = summon[Registry[Rune]].method_63535(r))
        }
      case _ => ()
    end match
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts the map: each rune maps to every key holding it, e.g. {1->A, 2->A} gives A->[1,2].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("182" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      {
        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
      }

      {
        // Heap values follow the same key order as the h and d arrays, so position j in every
        // array describes one key.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x01, x11) = p1.unzip
        val (x21, x31) = p2.unzip
        // missing heap entries are written as 0
        c.method_71473("x" + i + "0", x01.toArray.map[Int](x => if x == null then 0 else x))
        c.method_71473("x" + i + "1", x11.toArray.map[Int](x => if x == null then 0 else x))
        c.method_71473("x" + i + "2", x21.toArray.map[Int](x => if x == null then 0 else x))
        c.method_71473("x" + i + "3", x31.toArray.map[Int](x => if x == null then 0 else x))
      }
      i += 1
    end for
  end writeData

  override given ComponentKey[Concrete] = RuneStorage182.key
end RuneStorage182
