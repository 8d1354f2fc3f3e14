/*
 * Keeps, per world, a map from long keys to Rune values plus four parallel long-to-int maps, and
 * moves them through ReadView and WriteView. readData may first clear all five maps, then fills
 * contents only when the "c" entry matches RuneStorage73.shift. writeData groups keys by their
 * rune and writes, per rune, its identifier, its split keys and the four heap values. The
 * companion object supplies the component key that the class exposes.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage73
(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage73

  override def readData(c: ReadView): Unit = {
    // With the default true, a view lacking "m" wipes all five maps; otherwise read entries are
    // merged into the existing state.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1L): @unchecked) match {
      // Any other "c" value, including the -1 default, leaves the maps untouched.
      case RuneStorage73.shift =>
        val palette =
          (0L until RuneStorage73.shift)
            .map(
              i => {
                val k = c.method_71425(s"k$i", 0L)
                val v = c.method_71424(s"v$i", 0)
                val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                (i, k, v, p)
              }
            )
        for ((_, k, v, p) <- palette) {
          val t = class_2960.method_12829(p)
          // Identifiers for which method_12829 returns null are skipped rather than stored.
          Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune-to-keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, with
    // EmptyRune entries left out.
    val palette = contents.groupMap(p => p._2)(p => p._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"73$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Position j in every array written for entry i belongs to the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      // Entries are numbered consecutively from 0.
      i += 1
    }
  }

  override final given ComponentKey[RuneStorage73.this.Concrete] = RuneStorage73.key
}
private[mica] object RuneStorage73 {
  val shift: RuneShift.RuneShift = RuneShift(73)

  final given key: ComponentKey[RuneStorage73] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes73"), classOf[RuneStorage73])
}
