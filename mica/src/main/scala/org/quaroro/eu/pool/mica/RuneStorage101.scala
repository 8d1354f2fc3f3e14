/*
 * Persists a per-world table of long keys to Rune values, plus four parallel long-to-int maps, as
 * a component under the "mica"/"runes101" key. readData may first clear every map, then fills
 * contents only when the "c" entry equals shift. writeData groups keys by Rune and writes, for
 * each group, its identifier parts, its split keys and the four heap values per key.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.*


private[mica] case class RuneStorage101(val world: class_1937, 
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
  override type Concrete = RuneStorage101

  // Missing keys read as EmptyRune instead of null, and writeData drops that Rune from its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = RuneStorage101.key
  override def readData(c: class_11368) = {
    // A true result (also the default) clears all five maps, so loaded data replaces the old state
    // instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Any other value, including the default -1, loads nothing.
    c.method_71425("c", -1) match {
      case RuneStorage101.shift => 
        (0L until RuneStorage101.shift).map {
          i =>
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
        }.foreach {
          case (i, k, v, p) => 
            // A null identifier is skipped, so that entry leaves contents unchanged.
            Option(class_2960.method_12829(p)).foreach {
              r => contents(k) = byHavingRegistry[Rune].method_63535(r)
            }
        } 
      case _ =>
    }
  }   
  override def writeData(c: class_11372) = {
    // For example, {1->A, 2->A, 3->B} becomes A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Gives each group its own key suffix.
    var i = 0
    palette.foreach {
      case (k, v) => 
        val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(RuneStorage101.shift.toString + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // Each key is split by unpackLong, and its two parts go to the h and d arrays at the same
        // index.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v.map {
          x => (
            (heap0(x), heap1(x)),
            (heap2(x), heap3(x))
          )
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Null values become 0, so each array holds one int per key.
        c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x)) 
        c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x))
        i += 1
    }
  }
}

private[mica] object RuneStorage101 {
  import RuneShift.RuneShift
  val shift = RuneShift(101)
  final given key: ComponentKey[RuneStorage101] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes101"), classOf[RuneStorage101])
}
