/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and moves them
 * to and from a storage view. Loading can first clear every map, and it only fills runes when the
 * stored "c" value equals the companion's shift. Saving groups keys by rune and writes one indexed
 * block per distinct rune: its identifier, the split keys and the four side-map values, all in the
 * same order.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.quaroro.eu.pool.mica.Duck.mkMap

import scala.collection.convert.ImplicitConversions.*

/**
 * A component for storing runes.
 * An instance of this component may be retrieved from a world using the `RuneStorage427.key.get(world)` call.
 *
 * @group Runes
 * */
private[mica] case class RuneStorage427 (
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage427
  // Absent keys read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then // clear on load
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // Any other value, including the -1 default when "c" is absent, loads nothing beyond the
    // optional clear.
    c.method_71425("c", -1L) match
      case RuneStorage427.shift =>
        def readEntries =
          for
            i <- 0L until RuneStorage427.shift
            k = c.method_71425("k" + i, 0L)
            v = c.method_71424("v" + i, 0)
            // The identifier is read under "p" plus v, not plus i, so entries with the same v
            // resolve to the same rune.
            p = c.method_71428("p" + v, emptyRuneKey.toString)
          yield (i, k, v, p)
        readEntries.foreach: (i, k, v , p) =>
          val t = class_2960.method_12829(p)
          // A null parse result skips the entry.
          Option(t).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // For example, keys 1 and 5 both holding rune A give A -> (1, 5), and EmptyRune entries are
    // dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("427" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // unpackLong splits each key into two parts, written as parallel arrays in the same order as
      // the x arrays.
      val (h, l) = (v map (unpackLong(_))).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map[Int](x => if x == null then 0 else x))
      i += 1

  override final given ComponentKey[Concrete] = RuneStorage427.key

private[mica] object RuneStorage427:
  val shift: RuneShift.RuneShift = RuneShift(427)

  /**
   * The component is registered under the identifier mica:runes427.
   */
  final given key: ComponentKey[RuneStorage427] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes427"),
    classOf[RuneStorage427]
  )
