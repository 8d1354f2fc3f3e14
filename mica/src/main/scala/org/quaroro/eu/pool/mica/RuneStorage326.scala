/*
 * Keeps one world's map from long keys to runes, plus four maps from long keys to ints, and stores
 * them as a component registered as "mica:runes326". readData may first clear all five maps, then
 * loads entries only when the stored "c" value equals the shift of 326. writeData groups keys by
 * rune and writes each rune's identifier parts, its split keys and the four int values of each key
 * under a shared index.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage326
(world: World,
 contents: Long2ObjectMap[Rune] = Duck.mkMap(),
 heap0: Long2IntMap = Long2IntOpenHashMap(),
 heap1: Long2IntMap = Long2IntOpenHashMap(),
 heap2: Long2IntMap = Long2IntOpenHashMap(),
 heap3: Long2IntMap = Long2IntOpenHashMap(),

) extends AbstractRuneStorage {
  override type Concrete = RuneStorage326
  // Keys that are not in the map return EmptyRune rather than null, which is why writeData removes
  // that group.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage326.key


  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) { // 需要清除数据
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // The default of -1 never matches, so a view without "c" loads nothing.
    c.method_71425("c", -1L) match {

      case RuneStorage326.shift =>
        // All 326 indices are read before any insertion happens.
        val entries = (0L until RuneStorage326.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        })
        entries.foreach { (i, k, v, p) =>
          val t = Identifier.method_12829(p)
          // A null identifier is skipped, so its key is not set.
          Option(t).foreach(t => {
            contents(k) = byHavingRegistry[Rune].method_63535(t)
          })
        }
      case _ =>
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, keys 5 and 9 holding rune A and key 7 holding EmptyRune give the palette A ->
    // [5, 9].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach((k, v) => {

      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("326" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // The heap values follow the order of v, so each x array lines up with h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x))
      i += 1

    })
  }


}

private[mica] object RuneStorage326 {
  val shift: RuneShift.RuneShift = 326
  given key: ComponentKey[RuneStorage326] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes326"), classOf[RuneStorage326])
}
