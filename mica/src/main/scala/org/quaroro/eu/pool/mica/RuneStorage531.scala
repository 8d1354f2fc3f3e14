/*
 * Keeps a per-world map from packed long keys to runes, plus four long-to-int side maps, and saves
 * it through a component key registered under mica:runes531. readData may first clear all five
 * maps, then reads 531 key/value entries and resolves each stored identifier through the rune
 * registry. writeData groups keys by rune into a palette and writes, for each rune, its
 * identifier, the unpacked halves of its keys and the four side-map values for those keys.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.*

import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.Rune.given
import org.quaroro.eu.pool.mica.RuneShift.*

private[mica] case class RuneStorage531(
    world: class_1937,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap(),
    heap1: Long2IntMap = new Long2IntOpenHashMap(),
    heap2: Long2IntMap = new Long2IntOpenHashMap(),
    heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage531

  final override lazy given ComponentKey[this.Concrete] = RuneStorage531.key

  override def readData(c: class_11368): Unit = {
    // The flag "m" defaults to true, so data lacking it replaces the current contents rather than
    // merging into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    }
    val count = c.method_71425("c", -1)
    count match
      // Only a count equal to shift (531) is read; any other
      // count, including the -1 default, reads nothing.
      case RuneStorage531.shift =>
        (0L until RuneStorage531.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { case (i, k, v, p) =>
            // method_12829 can yield null for an unparsable identifier, and Option skips that
            // entry, leaving contents at k unchanged.
            Option(class_2960.method_12829(p))
              .foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
          }
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys: {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}. EmptyRune
    // entries are then dropped and not written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i       = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"531$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // unpackLong splits each key into two parts, which are written as parallel arrays under h
      // and d.
      val (h, l) = v.map { x => unpackLong(x) }.unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1, p2)     = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1)     = p1.unzip
      val (x2, x3)     = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }
}

private[mica] object RuneStorage531 {
  /**
   * The only entry count that readData accepts.
   */
  val shift: RuneShift = 531

  final given key: ComponentKey[RuneStorage531] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes531"),
    classOf[RuneStorage531],
  )
}
