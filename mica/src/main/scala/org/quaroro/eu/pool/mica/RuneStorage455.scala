/*
 * Stores a per-world component mapping long keys to runes, plus four long-to-int side tables, and
 * moves it to and from save data. Writing groups keys by rune into a numbered palette, with each
 * entry's keys split into two int arrays and its side-table values written alongside in the same
 * key order. Reading clears the maps unless told to merge, then loads entries only when the stored
 * marker equals the shift value.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.util.Identifier
import Duck.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}

private[mica] object RuneStorage455 {
  val shift: RuneShift.RuneShift = RuneShift(455)

  final given key: ComponentKey[RuneStorage455] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes455"), classOf[RuneStorage455])
}
private[mica] case class RuneStorage455(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  // Lookups of absent keys then yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage455
  override def readData(c: ReadView): Unit = {
    // A missing flag counts as true, so data replaces the state by default; false merges into it.
    if (c.getBoolean("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.getLong("c", -1) match {
      // This is an equality test against the shift value; any other marker, including the missing
      // default -1, loads nothing.
      case RuneStorage455.shift =>
        (0L until RuneStorage455.shift).map { i =>
          val k = c.getLong(s"k$i", 0)
          val v = c.getInt(s"v$i", 0)
          val p = c.getString(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { case (i, k, v, p) =>
          // tryParse gives null for a malformed string, and Option skips that entry.
          for (r <- Option(Identifier.tryParse(p))) {
            contents(k) = byHavingRegistry[Rune].get(r)
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Example: {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}, so empty slots are never written.
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).getId(k)
      c.putString(s"455$i", ns.getNamespace)
      c.putString(s"p$i", ns.getPath)
      val (h, l) = v.map(unpackLong).unzip
      c.putIntArray(s"h$i", h.toArray)
      c.putIntArray(s"d$i", l.toArray)

      // The key order matches the h and d arrays, so index j in every array refers to the same
      // key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.putIntArray(s"x$i" + 0, x0.toArray.map(x => if (x == null) 0 else x))
      c.putIntArray(s"x$i" + 1, x1.toArray.map(x => if (x == null) 0 else x))
      c.putIntArray(s"x$i" + 2, x2.toArray.map(x => if (x == null) 0 else x))
      c.putIntArray(s"x$i" + 3, x3.toArray.map(x => if (x == null) 0 else x))

      i = i + 1
    }
  }
  final override given ComponentKey[Concrete] = RuneStorage455.key
}
