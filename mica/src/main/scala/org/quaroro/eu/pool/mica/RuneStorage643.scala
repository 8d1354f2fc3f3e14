/*
 * Stores runes per packed long key for a world, alongside four int maps on the same keys, and
 * saves or loads them as a component. Saving groups keys by rune into numbered palette entries,
 * each holding the rune's registry id plus parallel arrays of split keys and the four int values.
 * Loading may clear all maps first and fills runes only when the stored "c" value equals shift.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage643(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune, so it acts as "no rune" and writeData drops it from the
  // palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage643
  override def readData(c: ReadView): Unit =
    // "m" marks a full snapshot: drop everything held before reading
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" reads as -1; any value other than shift skips loading, leaving the maps as
    // cleared or as before.
    c.method_71425("c", -1L) match
      case RuneStorage643.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage643.shift)
            .map(i => {
              val k = c.method_71425("k" + i, 0L)
              val v = c.method_71424("v" + i, 0)
              (i, k, v, c.method_71428("p" + v, emptyRuneKey.toString))
            })
          // An unparseable id gives null, which Option turns into no entry, so that index is
          // skipped instead of failing.
          t = class_2960.method_12829(p)
          r <- Option(t)
        do contents(k) = byHavingRegistry.method_63535(r)
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // palette: each non-empty rune with the packed positions holding it
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune
    // i numbers palette entries so every field for one rune shares the same suffix.
    var i = 0
    for (k,v) <- palette do
      val ns = byHavingRegistry
        .registryFor
        .method_10221(k)
      c.method_71469("643" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473("h" + i, h.toArray)
      c. method_71473("d" + i, l.toArray)
      // For a rune at two keys, each of the four x arrays gets two values, in the same order as
      // the h and d arrays.
      val (p1, p2) = v
        .map(x => (
          (heap0(x), heap1(x)),
          (heap2(x), heap3(x)),
        ))
        .unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // Null values are written as 0.
      c.method_71473("x" + i + "0", x01.toArray.map(x => (x: Any) match {
        case null => 0
        case x: Int => x
      }))
      c.method_71473("x" + i + "1", x11.toArray.map(x => (x: Any) match {
        case null => 0
        case x: Int => x
      }))
      c.method_71473("x" + i + "2", x21.toArray.map(x => (x: Any) match {
        case null => 0
        case x: Int => x
      }))
      c.method_71473("x" + i + "3", x31.toArray.map(x => (x: Any) match {
        case null => 0
        case x: Int => x
      }))
      i += 1
  override given ComponentKey[Concrete] = RuneStorage643.key

private[mica] object RuneStorage643:
  /**
   * The component is registered under the id mica:runes643.
   */
  given key: ComponentKey[RuneStorage643] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes643"),
    classOf[RuneStorage643]
  )
  val shift: RuneShift = RuneShift(643)
