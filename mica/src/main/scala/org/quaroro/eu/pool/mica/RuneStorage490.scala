/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int tables, as a
 * component registered under the key "mica:runes490". readData clears all five maps by default,
 * then fills contents only when the stored "c" value equals the shift, looking each rune up in the
 * registry by identifier. writeData groups keys by rune, skips EmptyRune, and writes one numbered
 * block per rune with its identifier parts, split keys and table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import Duck.mkMap

private[mica] case class RuneStorage490(
  world: World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage490

  // Lookups of absent keys return EmptyRune, which is why writeData drops that group.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage490.key

  override def readData(c: ReadView): Unit =
    // Storing false under "m" merges the entries read into the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    c.method_71425("c", -1L) match
      // Any other count, including the -1 default for a missing entry, reads nothing.
      case RuneStorage490.shift => (0L until RuneStorage490.shift).map(
        i => {
          val k = c.method_71425(s"k$i", 0l)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }
      ).foreach((_ ,k, _, p) => {
        // Identifiers that fail to parse give null and are skipped, leaving that key unchanged.
        Option(class_2960.method_12829(p)).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
      })
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // For example, keys 5 and 9 both holding rune A give the entry A -> (5, 9).
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach(
      (k, p) => {
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"${RuneStorage490.shift}$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        val (h, l) = p.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        val (p1, p2) = p.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (i0, i1) = p1.unzip
        val (i2, i3) = p2.unzip
        // absent entries are stored as 0
        c.method_71473(s"x${i}0", i0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}1", i1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}2", i2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}3", i3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1
      }
    )

end RuneStorage490

private[mica] object RuneStorage490:
  import RuneShift.RuneShift

  val shift: RuneShift = 490

  lazy given key:ComponentKey[RuneStorage490] = {
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", s"runes$shift"), classOf[RuneStorage490])
  }
end RuneStorage490
