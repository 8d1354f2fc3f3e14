/*
 * Keeps a per-world map from long positions to runes, plus four long-to-int maps, and moves them
 * to and from ReadView/WriteView. readData can clear every map, then loads entries only when the
 * stored "c" value equals the companion's shift (94). It reads indexed keys, resolves each rune
 * name through the Rune registry, and writes it into contents. writeData groups positions by rune
 * and stores each group's name, split positions and four heap columns under index-suffixed keys.
 * The companion holds shift and the component key "mica:runes94".
 */
package org
package quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given
import scala.language.unsafeNulls

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

private[mica] case class RuneStorage94
(world: World,
 contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
 heap0: Long2IntMap = Long2IntOpenHashMap(),
 heap1: Long2IntMap = Long2IntOpenHashMap(),
 heap2: Long2IntMap = Long2IntOpenHashMap(),
 heap3: Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage:
  override type Concrete = RuneStorage94

  locally:
    // Absent positions read as EmptyRune, not null.
    contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // When "m" gives true, all five maps are emptied so loaded entries replace the old state
    // instead of adding to it.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1) match
      // Any other value, including the -1 fallback, loads nothing.
      case RuneStorage94.shift =>
        for
          i <- 0L until RuneStorage94.shift
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          // The name key uses the value v, not the loop index i.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do Option(class_2960.method_12829(p)).foreach { r =>
          contents.update(k, summon[Registry[Rune]].method_63535(r))
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Positions grouped by rune; each palette entry gets its own indexed keys
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"94$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The x columns follow the same position order as the h and d arrays.
      val (p1, p2) = v.map { x =>
        (heap0(x), heap1(x)) -> (heap2(x), heap3(x))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage94.key

private[mica] object RuneStorage94:
  val shift: RuneShift.RuneShift = 94

  final given key: ComponentKey[RuneStorage94] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes94"),
    classOf[RuneStorage94],
  )
