/*
 * Persists a map from long keys to Rune values, plus four parallel long-to-int heaps, through
 * ReadView and WriteView under the component key "mica"/"runes693". readData can clear every map,
 * then loads only when the stored "c" value equals the 693 shift. writeData groups keys by rune
 * and writes one block of arrays per rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960 as Id
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*
import scala.language.postfixOps
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] object RuneStorage693 {
  import RuneShift.RuneShift

  /** The shift amount for 693 indices. */
  val shift: RuneShift = 693

  /** The component key for 693 rune storage. */
  given key: ComponentKey[RuneStorage693] = ComponentRegistry getOrCreate (Id method_60655 ("mica", "runes693"), classOf[RuneStorage693])
}

import RuneStorage693.given
import Duck.*

/** A component implementing a rune storage with a shift of 693.
 */
private[mica] case class RuneStorage693(world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(), heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(), heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {
  // Absent keys read as EmptyRune, not null; writeData drops EmptyRune, so such entries are not
  // written.
  contents defaultReturnValue EmptyRune
  override type Concrete = RuneStorage693
  override def readData(c: ReadView): Unit = {
    // When this returns true, all five maps are emptied, so loaded slots replace the old entries
    // rather than merge with them.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Any stored "c" value other than 693, including the -1 default, falls to the default case and
    // reads nothing.
    c method_71425 ("c", -1) match {
      case RuneStorage693.shift => {
        (for {
          // Slot i reads its key from "k"+i and an index from "v"+i, then the id under "p"+v; e.g.
          // i = 5 with v = 2 reads "k5", "v5" and "p2".
          i <- 0L until RuneStorage693.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey toString)
        } yield (i,k,v,p)).foreach {
          case (i, k, v, p) =>
              // A null parse is skipped through Option; otherwise the registry's rune overwrites
              // contents at k, so a later slot with the same k wins.
              Option (Id method_12829 p) foreach (r => contents.update(k, summon[Registry[Rune]].method_63535(r)))
        }
      }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Inverts contents: {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach {
      case (k,v) => {
        val ns = registryFor[Rune] method_10221 k
        c.method_71469("693" + i, ns method_12836)
        c.method_71469("p" + i, ns method_12832)
        val (h,l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Heap values follow the order of v, so position j in each x array and in h and d belongs
        // to the same key.
        val (p1,p2) = v.map(x => ((heap0(x),heap1(x)),(heap2(x),heap3(x)))).unzip
        val (x0,x1) = p1.unzip
        val (x2,x3) = p2.unzip
        // missing heap entries are written as 0
        c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
        i += 1
      }
    }
  }
  final override given ComponentKey[Concrete] = RuneStorage693.key
}
