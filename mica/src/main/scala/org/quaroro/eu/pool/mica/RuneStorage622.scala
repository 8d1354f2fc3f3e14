/*
 * Maps long keys to runes, keeping four long-to-int maps beside them, and moves this data to and
 * from a save view. readData can clear all five maps and then fills contents when the stored "c"
 * value matches the companion's shift; writeData writes one palette entry per rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.{ReadView => NbtReadOnlyView}
import net.minecraft.storage.{WriteView => NbtView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import _root_.scala.collection.convert.ImplicitConversions.*

/**
* A simple rune storage
*/
private[mica] case class RuneStorage622(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage {

  // Absent keys read back as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage622
  final override given ComponentKey[Concrete] = RuneStorage622.key

  override def readData(c: NbtReadOnlyView): Unit = {
    // mark
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing "c" gives -1, which matches nothing, so only the value 622 leads to any reading,
    // and then exactly 622 indexed entries.
    c.method_71425("c", -1L) match
      case RuneStorage622.shift => // Compression Type
        (0L until RuneStorage622.shift).map { i =>
          /* random access key */ val k = c.method_71425(s"k$i", 0L)
          /* palette index     */ val v = c.method_71424(s"v$i", 0)
          /* palette name      */ val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach { (i, k, v, p) =>
          val t = Identifier.method_12829(p)
          // A null parse result is skipped by Option, so the key keeps its previous rune.
          Option(t).foreach(r => contents.update(k, byHavingRegistry[Rune].method_63535(r)))
        }
      case _ => ()
    //end match
  }

  override def writeData(c: NbtView): Unit = {
    // Inverts contents into rune to keys, such as {1->A, 2->A, 3->B} becoming {A->[1,2], B->[3]},
    // and drops EmptyRune keys.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"622$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Each key's four heap values are split into four arrays in the same order as the h and d
      // arrays; null entries become 0.
      val (p1, p2) = v.map { x =>
        ((heap0.apply(x), heap1.apply(x)), (heap2.apply(x), heap3.apply(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x ne null) (x: Int) else 0))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x ne null) (x: Int) else 0))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x ne null) (x: Int) else 0))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x ne null) (x: Int) else 0))
      i += 1
    }
  }

}

private[mica] object RuneStorage622 {
    /**
     * Serves both as the required "c" value and as the entry count in readData.
     */
    val shift = 622: RuneShift.RuneShift

    final given key: ComponentKey[RuneStorage622] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes622"), classOf[RuneStorage622])
}
