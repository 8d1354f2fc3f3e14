/*
 * Keeps a per-world component that maps packed long positions to runes, with four parallel int
 * maps of extra data per position, and moves them through the component's read and write views.
 * readData can wipe every map, then rebuilds rune entries from numbered keys and resolves each
 * stored identifier through the rune registry. writeData groups positions by rune and writes one
 * numbered block per rune other than EmptyRune. The companion supplies the shared component key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage611(val world: World,
                                        /** a map for runes */
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        /** a heap for additional data */
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
  // Lookups of an absent position yield EmptyRune instead of null, and writeData drops that rune,
  // so empty cells are never written.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage611
  override def readData(c: ReadView) : Unit = {
    // With a default of true, all five maps are cleared unless the view returns false for "m", so
    // a read normally replaces the stored data rather than merging into it.
    if (c.method_71433("m", true)) {
      //metadata: erase
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // entries: position key, palette index and rune id
    val l: IndexedSeq[(Long, Long, Int, String)] = c.method_71425("c", -1L) match
      case RuneStorage611.shift => (0L until RuneStorage611.shift).map(i => {
        val k = c.method_71425("k"+i, 0)
        val v = c.method_71424("v"+i, 0)
        val p = c.method_71428("p"+v, emptyRuneKey.toString())
        (i,k,v,p)
      })
      case _ => IndexedSeq.empty
    l.foreach {
      case (i: Long, k: Long, v: Int, p: String) =>
        // Option skips identifiers that parse to null, so those entries leave contents untouched.
        Option(Identifier.method_12829(p)).foreach(r => contents(k) = summon[Registry[Rune]].method_63535(r))
    }
  }
  override def writeData(c: WriteView): Unit = {
    // rune -> packed positions holding it
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach(
      (k,v) => {
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469("611"+i, ns.method_12836())
        c.method_71469("p"+i, ns.method_12832())
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h"+i, h.toArray)
        c.method_71473("d"+i, l.toArray)
        // The four heap columns keep the same position order as h and d, so index j in every array
        // describes the same position.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)),(heap2(x), heap3(x)))).unzip
        val (x01, x11) = p1.unzip
        val (x21, x31) = p2.unzip
        c.method_71473("x"+i+"0", x01.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x"+i+"1", x11.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x"+i+"2", x21.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x"+i+"3", x31.toArray.map(_.asInstanceOf[Int]))
        i += 1
      }
    )
  }
  final override given ComponentKey[Concrete] = RuneStorage611.key
}

private[mica] object RuneStorage611 {
  val shift : RuneShift.RuneShift = RuneShift(611)
  /**
   * Registered under the identifier mica:runes611.
   */
  final given key : ComponentKey[RuneStorage611] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes611"), classOf[RuneStorage611])
}
