/*
 * Stores runes by packed long position, alongside four int maps keyed by the same positions, and
 * saves them as a component under RuneStorage108.key. writeData groups positions by rune into a
 * palette and writes, for each palette index, the rune's id, its split positions and the four heap
 * values. readData clears every map unless told not to. It then loads rune ids into contents only
 * when the stored count under "c" equals shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage108 (
  val world : World,
  contents : Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0 : Long2IntMap = Long2IntOpenHashMap(),
  heap1 : Long2IntMap = Long2IntOpenHashMap(),
  heap2 : Long2IntMap = Long2IntOpenHashMap(),
  heap3 : Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {

  // positions without an entry read as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  type Concrete = RuneStorage108

  final override given ComponentKey[Concrete] = RuneStorage108.key

  override def readData (c : ReadView) : Unit = {
    // A missing "m" counts as true, so a plain read replaces all state; false merges loaded
    // entries over the existing ones.
    if (c.getBoolean("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.getLong("c", -1L) match {
      // Matched by equality with the stable identifier shift; any other value, including the -1
      // default, loads nothing.
      case RuneStorage108.shift =>
        (0L until RuneStorage108.shift).map { i =>
          val k = c.getLong(s"k${i}", 0L)
          val v = c.getInt(s"v${i}", 0)
          val p = c.getString(s"p${v}", emptyRuneKey.toString())
          (i, k, v, p)
        }.foreach { case (i, k, v, p) =>
          val t = Identifier.tryParse(p)
          // tryParse returns null for an unparsable id, so such entries are skipped.
          Option(t).foreach { t => 
            contents(k) = byHavingRegistry[Rune].get(t)
          }
        }
      case _ =>
    }
  }

  override def writeData(c : WriteView) : Unit = {
    // Inverts contents so each rune maps to the positions holding it, and drops the EmptyRune
    // bucket; e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k,v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).getId(k)
      c.putString("108"+i, ns.getNamespace())
      c.putString(s"p${i}", ns.getPath())
      // Both arrays follow v's order, so index j in h and in d belongs to the same position.
      val (h,l) = v.map(unpackLong).unzip
      c.putIntArray(s"h${i}",h.toArray)
      c.putIntArray(s"d${i}",l.toArray)

      val (p1,p2) =
        v.map(x => ((heap0(x), heap1(x)),(heap2(x),heap3(x))))
          .unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.putIntArray(s"x${i}0",x0.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray(s"x${i}1",x1.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray(s"x${i}2",x2.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray(s"x${i}3",x3.toArray.map(_.asInstanceOf[Int]))

      // i counts distinct non-empty runes, one palette index each.
      i += 1
    }
  }

}

private[mica] object RuneStorage108 {
  val shift : RuneShift.RuneShift = RuneShift(108)

  given key : ComponentKey[RuneStorage108] = ComponentRegistry.getOrCreate(Identifier.of("mica", "runes108"), classOf[RuneStorage108])

}
