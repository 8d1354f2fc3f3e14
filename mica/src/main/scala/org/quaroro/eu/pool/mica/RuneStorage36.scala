/*
 * Saves and loads a per-world component that maps packed long keys to runes, alongside four
 * long-to-int side tables, through Minecraft's storage read and write views. Reading may first
 * empty all five maps. It then loads indexed k and v entries only when the stored c entry matches
 * shift, and resolves each palette identifier through the rune registry. Writing groups keys by
 * rune, skips EmptyRune, and emits identifier parts, split key halves and four side-table arrays
 * for each rune. The component is registered under mica:runes36.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.*

private[mica] case class RuneStorage36(
  override val world:    net.minecraft.world.World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0:    Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1:    Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2:    Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3:    Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Missing keys read back as EmptyRune instead of null, which is why writeData can drop EmptyRune
  // from the palette as the absent value.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage36

  import RuneShift.given

  override def readData(c: storage.ReadView): Unit = {
    // Clearing all five maps together keeps contents and the heap tables in step; when the m flag
    // is false, loaded entries merge into the existing state.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1L)) match {
      case RuneStorage36.shift =>
        (0L until RuneStorage36.shift)
          .map: i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            // the palette key is looked up by the stored value, not by the index
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (
              i,
              k,
              v,
              p,
            )
          .foreach:
            case (i, k, v, p) =>
              // An identifier that fails to parse comes back as null, so that entry is skipped and
              // the key keeps its previous rune or EmptyRune.
              util.Identifier.method_12829(p) match
                case null =>
                case t =>
                  contents.update(
                    k,
                    byHavingRegistry[Rune].method_63535(t)
                  )
      case _ => ()
    }

  }
  override def writeData(c: storage.WriteView): Unit = {
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("36" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Each key's four heap values are gathered in the same order as its h and d halves, so
        // index j lines up across all six arrays.
        val (p1, p2) = v.map(k => (heap0(k) -> heap1(k)) -> (heap2(k) -> heap3(k))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + 0, x0.toArray.map(x => if x == null then 0 else x))
        c.method_71473("x" + i + 1, x1.toArray.map(x => if x == null then 0 else x))
        c.method_71473("x" + i + 2, x2.toArray.map(x => if x == null then 0 else x))
        c.method_71473("x" + i + 3, x3.toArray.map(x => if x == null then 0 else x))
        // i numbers the palette entries, so all key families for one rune share the same suffix.
        i += 1
  }

  final override given ComponentKey[Concrete] = RuneStorage36.key

}
private[mica] object RuneStorage36 {
  val shift: RuneShift.RuneShift = RuneShift(36)
  import RuneShift.given
  final given key: ComponentKey[RuneStorage36] = ComponentRegistry.getOrCreate(
    util.Identifier.method_60655("mica", "runes36"),
    classOf[RuneStorage36]
  )
}
