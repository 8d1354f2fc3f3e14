/*
 * Holds a per-world component that maps long keys to runes, plus four long-to-int maps, and saves
 * it under the companion's registry key. Reading clears all maps unless the "m" flag is false,
 * then loads entries only when the stored count equals shift. Writing groups keys by rune and
 * stores each rune's identifier with its split keys and heap values as parallel int arrays.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.mkMap

import RuneShift.RuneShift

private[mica] case class RuneStorage342(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage {
  override type Concrete = RuneStorage342

  override def readData(c: ReadView): Unit = {
    // A missing "m" counts as true, so a plain read replaces all state; with "m" false, loaded
    // entries merge over existing ones.
    if (c.getBoolean("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val n = c.getLong("c", -1)
    n match {
      // This pattern matches only when "c" equals shift (342); any other value, including the -1
      // used when "c" is missing, loads nothing.
      case RuneStorage342.shift =>
        for (
          (i, k, v, p) <- (0L until n).map { i =>
            val k = c.getLong(s"k$i", 0)
            val v = c.getInt(s"v$i", 0)
            // The string is looked up by the stored value v, not by the index i; strings that fail
            // to parse are skipped.
            val p = c.getString(s"p$v", emptyRuneKey.toString())
            (i, k, v, p)
          };
          r <- Option(Identifier.tryParse(p))
        )
          contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to list of keys; EmptyRune is dropped because it is the map's
    // default.
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).getId(k)
      c.putString(s"342$i", ns.getNamespace())
      c.putString(s"p$i", ns.getPath())
      val (h, l) = v.map(unpackLong).unzip
      c.putIntArray(s"h$i", h.toArray)
      c.putIntArray(s"d$i", l.toArray)
      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // Null boxed heap values are written as 0, keeping each array the same length as the key
      // arrays.
      c.putIntArray(s"x${i}0", x01.toArray.map {
        case x if null == x => 0
        case x => x
      })
      c.putIntArray(s"x${i}1", x11.toArray.map {
        case x if null == x => 0
        case x => x
      })
      c.putIntArray(s"x${i}2", x21.toArray.map {
        case x if null == x => 0
        case x => x
      })
      c.putIntArray(s"x${i}3", x31.toArray.map {
        case x if null == x => 0
        case x => x
      })
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage342.key

  // Runs during construction, so lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

}

private[mica] object RuneStorage342 {
  val shift: RuneShift = 342

  final given key: ComponentKey[RuneStorage342] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes342"), classOf[RuneStorage342])
}
