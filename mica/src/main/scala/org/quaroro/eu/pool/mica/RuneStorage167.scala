/*
 * Stores runes per long key for a World, with four parallel long-to-int maps (heap0 to heap3) per
 * key, and syncs them as a component registered under mica:runes167. readData may first clear all
 * five maps, then loads entries only when the stored "c" value equals RuneStorage167.shift.
 * writeData groups keys by rune and writes, per rune index i, the rune id, the unpacked key halves
 * and each heap's values as arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.sync.AutoSyncedComponent
import org.ladysnake.cca.api.v3.component.sync.PlayerSyncPredicate
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions.*

import Duck.mkMap

private[mica] case class RuneStorage167
(
  world: World,
  contents: Long2ObjectMap[Rune]      = mkMap(),
  heap0:    Long2IntMap               = new Long2IntOpenHashMap,
  heap1:    Long2IntMap               = new Long2IntOpenHashMap,
  heap2:    Long2IntMap               = new Long2IntOpenHashMap,
  heap3:    Long2IntMap               = new Long2IntOpenHashMap,
) extends AbstractRuneStorage
with PlayerSyncPredicate
with AutoSyncedComponent {

  // Missing keys read as EmptyRune rather than null, and writeData leaves out the EmptyRune group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage167

  override def readData(c: ReadView) = {
    // When true, all five maps are emptied before loading; otherwise loaded entries are merged
    // over existing ones.
    if (c.method_71433("m",true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any value other than shift, including the default -1, leaves the maps unchanged.
    c.method_71425("c",-1) match {
      case RuneStorage167.shift =>
        def f(i:Long) = {
          val k = c.method_71425("k"+i,0)
          val v = c.method_71424("v"+i,0)
          val p = c.method_71428("p"+v,emptyRuneKey.toString())
          (i,k,v,p)
        }

        for ((i,k,v,p) <- (0L until RuneStorage167.shift).map(f)) {
          // Ids that method_12829 turns into null are skipped through Option instead of being
          // stored.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView) = {
    val palette: Map[Rune, Iterable[java.lang.Long]] =
      // Inverts contents, so each rune maps to all the keys that hold it.
      contents.groupMap(_._2)(_._1)  - EmptyRune

    var i = 0

    // per rune: its id, the unpacked (h,d) halves of its keys and the four heap layers
    for ((k,v) <- palette) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("167"+i, ns.method_12836())
      c.method_71469("p"+i,   ns.method_12832())

      // Index j in h, d and every x array refers to the same key.
      val (h,d) = v.map(x => unpackLong(x)).unzip

      c.method_71473("h"+i,h.toArray)
      c.method_71473("d"+i,d.toArray)

      // Keys missing from a heap map give that map's default return value, 0 unless changed.
      val (p1,p2) = v.map(x => (heap0.apply(x), heap1.apply(x)) -> (heap2.apply(x), heap3.apply(x))).unzip

      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip

      c.method_71473("x"+i+"0",x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1",x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2",x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3",x3.toArray.map(_.asInstanceOf[Int]))

      i += 1
    }
  }

  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] =
    RuneStorage167.key
}
private[mica] object RuneStorage167 {
  val shift: RuneShift.RuneShift = RuneShift(167)

  final given key: ComponentKey[RuneStorage167] =
    // Fetches the key if it already exists, so every instance shares one key.
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica","runes167"), classOf[RuneStorage167])
}
