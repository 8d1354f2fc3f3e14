/*
 * Keeps, for one world, a map from long keys to runes plus four long-to-int side maps, and moves
 * them through read and write views as a component registered under the companion's key. readData
 * may clear everything, then loads entries only when the stored count equals shift; writeData
 * groups keys by rune into a palette and writes each rune's name, its split keys and its side-map
 * values under index-suffixed names.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage686(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune, which writeData then drops from its palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage686
  override def readData(c: ReadView): Unit = {
    // A missing flag counts as true, so a plain read replaces the stored data instead of merging
    // into it.
    if (c.getBoolean("m", true)) {
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    // the stored entry count has to match this storage's shift
    c.getLong("c", -1) match {
      case RuneStorage686.shift =>
        // Entry i gives a key k and an index v, and the name is read from "p" plus v, so several
        // entries can share one name; an absent name falls back to the empty rune's key.
        for ((i, k, v, p) <- (0L until RuneStorage686.shift).map { (i: Long) =>
          val k = c.getLong("k" + i, 0)
          val v = c.getInt("v" + i, 0)
          val p = c.getString ("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }) {
          val t = Identifier.method_12829(p)
          // A null result from method_12829 is skipped, which leaves that key unset.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by the rune stored at them
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].getId(k)
      c.putString("686" + i, ns.getNamespace)
      c.putString("p" + i, ns.getPath)
      // Each key is split into two ints, kept at the same position in two parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.putIntArray("h" + i, h.toArray)
      c.putIntArray("d" + i, l.toArray)
      // The four side-map values for each key follow the same order as the key arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.putIntArray("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
  final override given ComponentKey[Concrete] = RuneStorage686.key
}

private[mica] object RuneStorage686 {
  final given key: ComponentKey[RuneStorage686] =
    ComponentRegistry.getOrCreate[RuneStorage686](
      Identifier.of("mica", "runes686"),
      classOf[RuneStorage686]
    )
  val shift: RuneShift.RuneShift = 686
}
