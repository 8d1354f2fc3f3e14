/*
 * Keeps a per-world map from long positions to runes, plus four int maps keyed by the same
 * positions, and saves and loads them as a component. writeData groups positions by rune and
 * writes each rune's id, its split positions and its four heap values as index-aligned arrays.
 * readData may first clear every map, then reads entries only when the int under c equals shift.
 * The companion supplies the component key the class exposes as a given.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.mkMap

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.`map AsScala`

private[mica] case class RuneStorage322 (
  world: World,
  contents:      Long2ObjectMap[Rune]  = mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage322

  // Lookups of absent positions return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without it still clears; when false, loaded entries are
    // merged into the current state.
    if (c.method_71433("m", true)) {
      contents.clear()

      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    c.method_71425("c", -1) match {
      case RuneStorage322.`shift` =>
        for {
          (i, k, v, p) <- (0L until RuneStorage322.`shift`).map(i => {
            val k = c.method_71425(s"k${i}", 0)
            val v = c.method_71424(s"v${i}", 0)
            val p = c.method_71428(s"p${v}", emptyRuneKey.toString)
            (i, k, v, p)
          })
          // Option turns a null parse result into no element, so that index is skipped.
          t <- Option(class_2960.method_12829(p))
        } {
          contents(k) = byHavingRegistry[Rune].method_63535(t)
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView) = {
    // positions grouped by the rune stored there, empty runes left out
    val palette: Map[Rune, Iterable[java.lang.Long]] =
      contents.groupMap(_._2)(_._1) - EmptyRune

    // Counts rune groups, so every key written for one group shares the same suffix i.
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage322.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each position in two; h and d keep the group's iteration order.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // For positions [a, b] this yields x{i}0 = [heap0(a), heap0(b)], aligned with h and d;
      // absent keys give the map's default return value.
      val (p1, p2) = v
        .map(x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  override final given ComponentKey[Concrete] = RuneStorage322.key
}

private[mica] object RuneStorage322 {
  import RuneShift.*

  val shift = RuneShift(322)

  final given key: ComponentKey[RuneStorage322] =
   // getOrCreate returns the key already registered for this identifier, or registers a new one.
   ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes322"), classOf[RuneStorage322])
}
