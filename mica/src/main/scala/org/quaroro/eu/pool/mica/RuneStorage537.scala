/*
 * Holds rune state for a world as a map from long keys to Rune, plus four long-to-int maps, and
 * exposes it as a component under a fixed key. readData may first empty all five maps. Then, only
 * when the "c" entry equals the shift constant, it refills contents from indexed k, v and p
 * entries. writeData groups keys by rune into a palette without EmptyRune. For each palette index
 * it writes the identifier parts, the unpacked key halves and the four heap values.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

/** A component to store the state of runes */
private[mica] case class RuneStorage537(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage537

  // Absent keys then read back as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then //clear
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Any value other than shift skips rebuilding, leaving the maps as they are after the optional
    // clear.
    c.method_71425("c", -1) match
      case RuneStorage537.shift =>
        for
          i <- 0L until RuneStorage537.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          t = class_2960.method_12829(p)
          // A null t ends the generator for that index, so no entry is stored for it.
          r <- Option(t)
        do contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Example: {1->A, 2->A, 3->EmptyRune} becomes {A->[1,2]}, so index 0 covers both keys.
    val palette = contents.asScala.groupMap(_(1))(_(0)) - EmptyRune
    for ((k,v), i) <- palette.zipWithIndex do
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469(s"${RuneStorage537.shift}$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // unpackLong splits each key into two parts, stored as parallel h and d arrays.
      val (h, d) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", d.toArray)
      // Heap values are taken in the same key order as h and d, so array positions line up.
      val (p1, p2) = v.map(k => ((heap0.apply(k), heap1.apply(k)), (heap2.apply(k), heap3.apply(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))

  final override given ComponentKey[Concrete] = RuneStorage537.key

private[mica] object RuneStorage537:
  val shift: RuneShift.RuneShift = RuneShift(537)
  /**
   * This key is bound to the identifier mica:runes537 and is supplied as the given key above.
   */
  final given key: ComponentKey[RuneStorage537] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes537"), classOf[RuneStorage537])
