/*
 * Holds a world-bound rune component that maps long keys to Rune values, alongside four
 * long-to-int side maps. readData refills the maps from a ReadView, and writeData writes one
 * numbered group of arrays per distinct rune to a WriteView.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.MapHasAsScala

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import net.minecraft.util.Identifier

private[mica] case class RuneStorage6 (
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Keys absent from contents yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage6
  override given ComponentKey[Concrete] = RuneStorage6.key

  override def readData(c: ReadView) : Unit = {
    // When flag "m" is set (true if absent), all five maps are cleared first, so the read replaces
    // existing state rather than merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Entries are read only when "c" equals RuneStorage6.shift; any other value, including the -1
    // default, leaves the maps untouched.
    c.method_71425("c", -1L) match {
      case RuneStorage6.shift =>
        for {
          i <- 0L until RuneStorage6.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // A string that does not parse gives null, and that entry is skipped.
          val t = Identifier.method_12829(p)
          if (t != null)
            contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView) : Unit = {
    // Inverting contents groups keys by rune: {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
    // EmptyRune is dropped, so it is never written.
    val palette: Map[Rune, Iterable[java.lang.Long]] = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("6" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Each key is split by unpackLong into two parts, written to the parallel arrays "h"+i and
      // "d"+i.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The heap values follow v's order, so index j in every array of group i belongs to the same
      // key.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x))
      i += 1
    }
  }
}

private[mica] object RuneStorage6 {
  val shift: RuneShift.RuneShift = RuneShift(6)
  /**
   * Registered under the identifier mica:runes6.
   */
  given key: ComponentKey[RuneStorage6] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes6"), classOf[RuneStorage6])
}
