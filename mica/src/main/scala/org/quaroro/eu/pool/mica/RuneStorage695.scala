/*
 * A world-attached component that maps long keys to Rune values and keeps four parallel
 * long-to-int maps. Reading optionally clears all five maps, then fills contents from numbered
 * entries only when the stored count equals the companion's shift. Writing groups keys by rune
 * into numbered palette entries, each holding the rune's identifier parts, its split keys and the
 * four heap values per key. The companion registers the component key.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.{Long2IntOpenHashMap => IMap}
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

//noinspection ScalaWeakerAccess,TypeAnnotation
private[mica] case class RuneStorage695(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap          = new IMap(),
  heap1:    Long2IntMap          = new IMap(),
  heap2:    Long2IntMap          = new IMap(),
  heap3:    Long2IntMap          = new IMap(),
) extends AbstractRuneStorage {
  // Absent keys then read as EmptyRune instead of null, which is also the value writeData drops
  // from its palette.
  this.contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage695

  override def readData(c: ReadView): Unit = {
    if(c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Only a count of 695 is handled; any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1) match {
      case RuneStorage695.shift =>
        // Builds exactly 695 tuples for indices 0 to 694; the palette string is looked up by the
        // stored value v, not by i.
        val tuples = (0L until RuneStorage695.shift).map { i =>
          val k: Long = c.method_71425("k" + i, 0)
          val v: Int = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }

        tuples.foreach { case (_, k, _, p) =>
          // A null parse result skips the key, leaving its earlier value or the EmptyRune default.
          Option(class_2960.method_12829(p)).foreach { t =>
            contents.update(k, byHavingRegistry.method_63535(t))
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents to rune to keys, e.g. {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("695" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // a missing (null) entry is written as 0
      c.method_71473("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage695.key
}

private[mica] object RuneStorage695 {
  import RuneShift.RuneShift

  /**
   * The only count readData accepts.
   */
  val shift: RuneShift = 695

  given key: ComponentKey[RuneStorage695] = {
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes695"),
      classOf[RuneStorage695],
    )
  }
}
