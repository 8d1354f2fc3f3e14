/*
 * A component, registered under the "mica" namespace as "runes346", that stores a map from long
 * keys to runes plus four long-to-int maps. readData can first clear all five maps, then fill
 * contents from indexed entries only when the value read under "c" equals the companion's shift.
 * writeData groups keys by rune into a palette and writes, for each palette entry under its own
 * index, the rune's namespace and path, the two unpacked halves of each key, and the four heap
 * values for each key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

private[mica] case class RuneStorage346(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage
{
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage346

  override def readData(c: ReadView): Unit = {
    // All five maps are cleared together, so no heap value outlives its rune.
    if (c.method_71433("m", true)) { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear() }
    c.method_71425("c", -1) match {
      case RuneStorage346.shift =>
        def f(i: Long) = {
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }
        // Only the key and the identifier from each tuple are used.
        0L until RuneStorage346.shift map f foreach {
          case (_, k, _, p) =>
            // Option skips a null parse result, which leaves contents unchanged for that index.
            Option(class_2960.method_12829(p)).foreach { r =>
              contents(k) = summon[Registry[Rune]].method_63535(r)
            }
        }
      case _ =>
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, {1→A, 2→A, 3→B} gives {A→[1, 2], B→[3]}, and EmptyRune entries are dropped.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    locally {
      var i = 0
      palette foreach {
        case (k, v) =>
          val ns = registryFor[Rune].method_10221(k)
          c.method_71469("346" + i, ns.method_12836())
          c.method_71469("p" + i, ns.method_12832())
          // Unzipping keeps the order of v, so position j in both arrays belongs to the same key.
          val (h, l) = v.map(unpackLong(_)).unzip
          c.method_71473("h" + i, h.toArray)
          c.method_71473("d" + i, l.toArray)
          val (p1, p2) = v.map(x =>
            ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
          val (x0, x1) = p1.unzip
          val (x2, x3) = p2.unzip
          c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
          c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
          c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
          c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
          i = i + 1
      }
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage346.key
}
private[mica] object RuneStorage346 {
  val shift = RuneShift(346)
  final given key: ComponentKey[RuneStorage346] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes346"), classOf[RuneStorage346])
}
