/*
 * Keeps a world's runes in a map from packed long keys to Rune, next to four long-to-int maps, and
 * saves and loads them through view-based read and write hooks. A read can clear all five maps,
 * then loads entries only when the stored count is 605. A write groups keys by rune into a palette
 * and writes each rune's name, key halves and heap values. The companion supplies the component
 * key that the instance exposes.
 */
package org.quaroro.eu.pool.mica

import scala.language.unsafeNulls
import Duck.mkMap
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage605
    ( world: World
    , contents: Long2ObjectMap[Rune] = mkMap()
    , heap0:    Long2IntMap          = Long2IntOpenHashMap()
    , heap1:    Long2IntMap          = Long2IntOpenHashMap()
    , heap2:    Long2IntMap          = Long2IntOpenHashMap()
    , heap3:    Long2IntMap          = Long2IntOpenHashMap()
    ) extends AbstractRuneStorage:
  // Absent keys then read as EmptyRune rather than null, and writeData drops that group, so empty
  // cells are never written.
  locally { contents.defaultReturnValue(EmptyRune) }

  override type Concrete = RuneStorage605

  override def readData(c: ReadView): Unit =
    // When "m" is absent the default true applies, so a read replaces the existing contents rather
    // than merging into them.
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()

    // Only a count of 605 matches; any other value, including the -1 default, reads nothing
    // and ends the read.
    val shift: RuneShift = c.method_71425("c", -1) match
      case 605 => 605
      case _ => 0

    (0L until shift).map: i =>
      val k = c.method_71425("k" + i, 0L)
      val v = c.method_71424("v" + i, 0 )
      // The name is looked up by the value v, not by i, so several entries can share one stored
      // name.
      val p = c.method_71428("p" + v, emptyRuneKey.toString)
      (i, k, v, p)
    . foreach: (i, k, v, p) =>
      val t = class_2960.method_12829(p)
      // Option skips any entry whose name gives no identifier.
      Option(t).foreach(r => contents(k) = byHavingRegistry[Rune].method_63535(r))

  override def writeData(c: WriteView): Unit =
    // rune -> packed positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // A single counter i suffixes every key for one rune, so its name, key halves and heap arrays
    // line up.
    var i = 0
    for ((k,v) <- palette) do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("605" + i, ns.method_12836())
      c.method_71469( "p" + i, ns.method_12832())

      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // The values are nested as ((heap0, heap1), (heap2, heap3)), so two rounds of unzip give
      // four lists in the same key order as h and l.
      val (p1,p2) = v.map(i => heap0(i) -> heap1(i) -> (heap2(i) -> heap3(i))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // missing entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage605.key

private[mica] object RuneStorage605:
  val shift: RuneShift = 605

  given key: ComponentKey[RuneStorage605] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes605"), classOf[RuneStorage605])
