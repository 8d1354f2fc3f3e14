/*
 * Keeps a world's map from long keys to runes plus four long-to-int heaps, and moves them through
 * read and write views. readData may clear every map first, then fills contents from indexed
 * entries only when the stored count matches shift. writeData groups contents by rune and writes,
 * per rune, its registry id, the unpacked key halves and the four heap values in matching order.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions._
import scala.language.postfixOps

private[mica] object RuneStorage716 {
  val shift: RuneShift = RuneShift(716)
  final given key: ComponentKey[RuneStorage716] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes716"), classOf[RuneStorage716])
}

private[mica] case class RuneStorage716(
                                         override val world: World,
                                         override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                         override val heap0: Long2IntMap = new Long2IntOpenHashMap,
                                         override val heap1: Long2IntMap = new Long2IntOpenHashMap,
                                         override val heap2: Long2IntMap = new Long2IntOpenHashMap,
                                         override val heap3: Long2IntMap = new Long2IntOpenHashMap
                                       ) extends AbstractRuneStorage {

  // Absent keys read as EmptyRune rather than null, and writeData drops EmptyRune from its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  import RuneStorage716.{given, _}

  override type Concrete = RuneStorage716

  override def readData(c: ReadView): Unit = {
    // With "m" set, or absent since it defaults to true, reading replaces all state; otherwise
    // read entries overlay what is already there.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Entries are read only when the stored count equals shift; a missing count reads
    // as -1.
    c.method_71425("c", -1) match {
      case `shift` =>
        (0L until shift).map(i => {
          val k = c.method_71425(s"k$i", 0)
          val v = c.method_71424(s"v$i", 0)
          // The path is looked up by the value v, not by the index i, and falls back to
          // emptyRuneKey.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach {
          case (_, k, _, p) =>
            // An id that fails to parse comes back null, so the Option skips that entry.
            Option(class_2960.method_12829(p)).foreach(r => {
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            })
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, contents {1->A, 2->A, 3->B} gives A->[1,2] and B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(shift.toString + s"$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)
        // h and d are parallel arrays holding the two halves of each unpacked key.
        val t = v map (unpackLong(_)) unzip
        val (h, d) = (t._1 toArray, t._2 toArray)
        c.method_71473(s"h$i", h)
        c.method_71473(s"d$i", d)
        // Each key's four heap values keep the key's position, so x arrays line up with h and d.
        val t0 = v map {
          case k => (heap0(k), heap1(k)) -> (heap2(k), heap3(k))
        } unzip
        val t1 = t0._1 unzip
        val t2 = t0._2.unzip
        // absent heap entries come back as null and are written as 0
        c.method_71473(s"x${i}0", t1._1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}1", t1._2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}2", t2._1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473(s"x${i}3", t2._2.toArray.map(_.asInstanceOf[Int]))
        i += 1
    }
  }

  final override given ComponentKey[Concrete] = key
}
