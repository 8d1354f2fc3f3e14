/*
 * Stores a map from long keys to Rune values, with four long-to-int maps beside it, and moves it
 * to and from a ReadView and WriteView. readData clears all five maps when flag "m" is set, then
 * loads entries only when the stored count matches shift. writeData groups keys by rune, drops
 * EmptyRune, and writes each group's identifier parts, split keys and heap values under an index
 * suffix.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

private[mica] object RuneStorage267 :
  final lazy given key: ComponentKey[RuneStorage267] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes267"),
    classOf[RuneStorage267])
  val shift: RuneShift.RuneShift = RuneShift(267)

private[mica] case class RuneStorage267(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = Long2IntOpenHashMap()) extends AbstractRuneStorage {

  override type Concrete = RuneStorage267
  override final lazy given ComponentKey[Concrete] = RuneStorage267.key

  // Keys that are absent read back as EmptyRune, which is why writeData can drop that group.
  contents defaultReturnValue EmptyRune

  override def readData(c: ReadView) = {
    // The flag defaults to true; when it is false, loaded entries merge into the existing maps.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }

    // any other stored count is ignored
    c.method_71425("c", -1) match {
      case RuneStorage267.shift =>
        {
          for {
            i <- 0L until RuneStorage267.shift
            k = c.method_71425("k" + i, 0)
            v = c.method_71424("v" + i, 0)
            // The identifier is looked up by v rather than i, and falls back to emptyRuneKey.
            p = c.method_71428("p" + v, emptyRuneKey.toString)
          } yield (i, k, v, p)
        }.foreach {
          case (i, k, v, p) =>
            val t = Identifier method_12829 p

            // A null parse result is skipped, so that key keeps its previous value.
            Option(t) foreach { r =>
              contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
        }
      case _ => ()
    }

  }

  override def writeData(c: WriteView) = {
    // Keys 5 and 9 holding rune A become A -> [5, 9].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (rune, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(rune)
        c.method_71469("267" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        // Each key is unpacked into a pair, written as two parallel arrays in key order.
        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Null heap values are written as 0.
        c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
        // The suffix follows the palette's iteration order.
        i += 1
    }
    ()
  }
}
