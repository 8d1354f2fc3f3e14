/*
 * Holds, for one world, a map from long keys to runes, plus four parallel int maps, and moves it
 * to and from saved data views. Reading can clear all five maps, then loads entries only when the
 * stored count equals the fixed shift. Writing groups keys by rune and emits one numbered block of
 * columns per rune. The companion object supplies that shift and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import Duck.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import RuneShift.RuneShift

private[mica]
case class RuneStorage133
( world    : World


, contents : Long2ObjectMap[Rune] = mkMap()
, heap0    : Long2IntMap = new Long2IntOpenHashMap
, heap1    : Long2IntMap = new Long2IntOpenHashMap
, heap2    : Long2IntMap = new Long2IntOpenHashMap
, heap3    : Long2IntMap = new Long2IntOpenHashMap

) extends AbstractRuneStorage:

  // Missing keys read back as EmptyRune rather than null, which lets writeData drop them all by
  // removing that one group.
  contents.defaultReturnValue(EmptyRune)
    
  override type Concrete = RuneStorage133

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    // A count other than shift, including the -1 default when the entry is absent, skips loading
    // entirely.
    val count = c.method_71425("c", -1L)
    count match
    case RuneStorage133.shift =>
      (0L until RuneStorage133.shift).map: i =>
        val k = c.method_71425("k" + i, 0L)
        val v = c.method_71424("v" + i, 0)
        // The name is looked up by v, not by i, so entries that share a v also share one name.
        val p = c.method_71428(s"p$v", emptyRuneKey.toString)
        (i, k, v, p)
      .foreach: (j, k, v, p) =>
        Option(Identifier.method_12829(p)).foreach : r =>
          contents(k) = byHavingRegistry[Rune].method_63535(r)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into a map from each rune to its list of keys; EmptyRune is removed so
    // empty slots are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("133"+i, ns.method_12836)
      c.method_71469("p"+i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // Each key's four heap values are gathered in key order, so position j of every x array
      // lines up with the same key at position j in h and d.
      val (p1, p2) = v.map(k => (heap0(k), heap1(k)) -> (heap2(k), heap3(k))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // absent heap values are written as 0
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage133.key

private[mica] object RuneStorage133:

  val shift: RuneShift = 133

  lazy given key: ComponentKey[RuneStorage133] = ComponentRegistry.getOrCreate
    ( Identifier.method_60655("mica", "runes133")
    , classOf[RuneStorage133]
    )
