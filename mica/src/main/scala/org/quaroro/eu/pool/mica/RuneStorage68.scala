/*
 * Stores runes per world under packed long keys, alongside four long-to-int tables, and moves them
 * through read and write views. writeData groups keys by rune and writes, for each rune, its
 * namespace, its path, the split key halves and each key's four table values. readData loads only
 * when "c" equals the 68 shift, and fills only the rune map.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage68(
    val world: World,
    val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // Absent keys read back as EmptyRune rather than null, which is why writeData drops EmptyRune
  // entries.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage68

  override def readData(c: ReadView): Unit = {
    // A missing "m" reads as true, so by default all five maps are emptied before loading; with
    // "m" false, loaded entries merge into the current ones.
    if (c.method_71433("m", true)) {
      contents.clear();
      heap0.clear();heap1.clear();heap2.clear();heap3.clear();
    }
    // only the 68-shift layout is understood
    c.method_71425("c", -1L) match {
      // Any other value, including the -1 default when "c" is absent, reads nothing.
      case v @ RuneStorage68.shift =>
        for (
          (i, k, v, p) <- for (i <- 0L until v) yield {
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // The name is looked up by the read number v, not by i, so several entries can share
            // one name. A string that does not parse as an identifier is skipped through the
            // Option.
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          };
          r <- Option(Identifier.method_12829(p))
        ) { contents(k) = byHavingRegistry[Rune].method_63535(r) }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // For example, keys 5 and 9 both holding rune R become R -> [5, 9].
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("68" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Keys absent from a table read as 0, the fastutil map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage68.key

}
private[mica] object RuneStorage68 {
  val shift: RuneShift.RuneShift = RuneShift(68)
  final given key: ComponentKey[RuneStorage68] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes68"), classOf[RuneStorage68])
}
