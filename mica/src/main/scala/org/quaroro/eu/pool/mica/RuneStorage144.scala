/*
 * Keeps a world's map from long keys to runes, plus four long-to-int side maps, as an auto-synced
 * component registered as mica:runes144. readData may clear every map, then rebuilds rune entries
 * only when the stored count equals shift. writeData groups keys by rune, drops EmptyRune, and
 * writes one indexed block per rune: its identifier parts, each key split by unpackLong, and each
 * key's four side-map values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import org.ladysnake.cca.api.v3.component.sync.{AutoSyncedComponent, PlayerSyncPredicate}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage144(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap()
                                       ) extends AbstractRuneStorage with PlayerSyncPredicate
                                        with AutoSyncedComponent:
  // Absent keys read as EmptyRune, so an EmptyRune entry says nothing a missing key wouldn't;
  // writeData drops such entries.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage144

  override def readData(c: class_11368): Unit =
    // With "m" absent the flag defaults to true, so the read replaces the state; an explicit false
    // merges into it. The heaps are only cleared, never refilled here.
    if c.method_71433("m",true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a count of 144 is read; any other count, including the -1 used when "c" is
    // absent, reads nothing.
    val count: Long = c.method_71425("c",-1L)
    count match
      case RuneStorage144.shift =>
        (0L until count).map { i =>
          val k = c.method_71425("k"+i, 0L)
          val v = c.method_71424("v"+i,0)
          // The identifier is fetched by palette index v, so keys can share one "p" entry; a
          // missing entry falls back to emptyRuneKey.
          val p = c.method_71428("p"+v, emptyRuneKey.toString)
          (i,k,v,p)
        }.foreach{ (_,k,_,p) =>
          val t = class_2960.method_12829(p)
          // An unparseable identifier gives null, and that key is skipped.
          Option(t).foreach(r => contents.put(k,byHavingRegistry.method_63535(r)))
        }
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // For example, keys 1 and 5 holding rune A become A -> (1, 5).
    val palette = contents.asScala.groupMap(_._2)(_._1)-EmptyRune
    var i = 0
    palette foreach { (k,v) =>
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("144"+i,ns.method_12836)
      c.method_71469("p"+i,ns.method_12832)
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h"+i,h.toArray)
      c.method_71473("d"+i,l.toArray)

      val (p1,p2) = v.map(x => (heap0(x),heap1(x)) -> (heap2(x),heap3(x))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      // missing (null) heap values are written as 0
      c.method_71473("x"+i+"0",x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1",x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2",x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3",x3.toArray.map(_.asInstanceOf[Int]))
      // Block suffixes run 0, 1, 2… in palette iteration order.
      i += 1
    }

  final override lazy given ComponentKey[Concrete] = RuneStorage144.key

private[mica] object RuneStorage144:
  val shift: RuneShift = 144

  final lazy given key: ComponentKey[RuneStorage144] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes144"),
      classOf[RuneStorage144]
    )
