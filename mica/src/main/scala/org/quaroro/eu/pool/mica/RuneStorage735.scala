/*
 * A component that maps long keys to Rune values for a world, with four parallel Long2Int maps
 * holding extra ints per key. readData may clear all five maps, then fills contents from a list of
 * key and identifier entries. writeData groups keys by rune and writes each rune's identifier, its
 * split keys and their four heap values as arrays indexed by palette position.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.{class_11368, class_11372, class_1937}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import RuneShift.*

private[mica] case class RuneStorage735(
                                        val world: class_1937,
                                        val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                      ) extends AbstractRuneStorage with Serializable :
  override type Concrete = RuneStorage735
  // Missing keys read back as EmptyRune rather than null, which is why writeData can drop
  // EmptyRune as a plain default.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so all five maps are wiped unless the data explicitly sets it
    // false.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a count equal to shift (735) is read; any other value, including the -1 default, leaves
    // contents unchanged.
    c.method_71425("c", -1) match
      case RuneStorage735.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage735.shift).map { i =>
            val k = c.method_71425("k" + i      , 0)
            val v = c.method_71424("v" + i      , 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString())
            (i, k, v, p)
          }
        do
          val t = class_2960.method_12829(p)
          // An identifier string that fails to parse gives null, and Option skips that entry.
          for r <- Option(t) do
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Empty runes are the map's default value and are not written.
    val palette =
      // Inverts the map, so keys 1 and 2 both holding rune A become A -> [1, 2].
      contents.groupMap(_._2)(_._1) -
        EmptyRune

    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("735" + i, ns.method_12836())
      c.method_71469("p" +   i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip: (Iterable[Int], Iterable[Int])
      c.method_71473("h" +   i, h.toArray)
      c.method_71473("d" +   i, l.toArray)
      // Keys absent from a heap read as fastutil's default return value, 0 unless changed.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
  end writeData

  final override given ComponentKey[Concrete] = RuneStorage735.key
end RuneStorage735

private[mica] object RuneStorage735:
  val shift: RuneShift = 735

  final given key : ComponentKey[RuneStorage735] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes735"), classOf[RuneStorage735])
end RuneStorage735
