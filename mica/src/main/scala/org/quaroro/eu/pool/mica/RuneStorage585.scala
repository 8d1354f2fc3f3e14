/*
 * Keeps a per-world component that maps long keys to Rune values, with four long-to-int side maps,
 * and moves it to and from saved views. readData can clear all five maps, then loads entries only
 * when the "c" value equals the companion's shift. writeData groups keys by rune, leaves out
 * EmptyRune, and writes each group as its own set of parallel arrays. The companion supplies both
 * the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.storage.{ReadView, WriteView}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960

private[mica] case class RuneStorage585(
                                         world: World,
                                         contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                         heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                         heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage:
  // Absent keys read as EmptyRune rather than null, and writeData drops EmptyRune, so a key
  // holding EmptyRune is not persisted.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage585

  final override given ComponentKey[Concrete] = RuneStorage585.key

  override def readData(c: ReadView): Unit = {
    // The "m" flag defaults to true, so a view without it wipes all state first; false merges
    // loaded entries into existing ones.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // only data written with the 585 layout is accepted
    c.method_71425("c", -1) match {
      // Any other "c" value, including -1 when "c" is absent, reads nothing because it falls to the
      // default case.
      case RuneStorage585.shift =>
        // Every slot is read before any update. The value v picks a shared id string, so k3=10,
        // v3=2 reads "p2" and maps key 10 to that rune.
        0L.until(RuneStorage585.shift).map(i => {
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach((i, k, v, p) => {
          val t = class_2960.method_12829(p)
          // Ids that parse to null are skipped, leaving that key's current value.
          Option(t).foreach(r => {
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          })
        })
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // Each group gets the next index, so the first group's namespace goes under "5850". Entry j of
    // h, d and x0 to x3 all describe the same key.
    palette.foreach( (k,v) => {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"585$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h,l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (x,y) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0,x1) = x.unzip
      val (x2,x3) = y.unzip
      // missing heap entries are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      
      i += 1
    })

  }

private[mica] object RuneStorage585:
  /**
   * Serves both as the expected "c" value and as the number of slots read.
   */
  val shift = RuneShift(585)
  final given key: ComponentKey[RuneStorage585] = 
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes585"), classOf[RuneStorage585])
