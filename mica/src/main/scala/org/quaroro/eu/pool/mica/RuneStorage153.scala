/*
 * Saves and loads a per-world table that maps long keys to Rune values, along with four
 * long-to-int side tables, as a component registered under a fixed id. readData may first clear
 * all five maps, then loads entries only when the stored "c" value equals shift, turning each
 * stored id string into a Rune through the registry. writeData groups keys by their Rune, leaves
 * out EmptyRune, and writes one numbered block per group holding the id, the unpacked keys and the
 * four side-table values for each key.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage153 {
  given key: ComponentKey[RuneStorage153] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes153"), classOf[RuneStorage153])

  val shift: RuneShift = 153
}

private[mica] case class RuneStorage153(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap()
                                 ) extends AbstractRuneStorage {
  // Lookups of keys that are absent from contents return EmptyRune instead of null.
  this.contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage153
  import RuneStorage153.shift
  final override given ComponentKey[Concrete] = RuneStorage153.key
  override def readData(c: ReadView): Unit = {
    // The default is true, so a view that has no "m" entry also clears every map before loading.
    if (c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    // A missing "c" yields -1, which never matches shift, so nothing is loaded.
    c.method_71425("c", -1L) match {
      case `shift` =>
        (0L until shift).map(i =>
          val k: Long = c.method_71425(s"k$i", 0L)
          val v: Int = c.method_71424(s"v$i", 0)
          val p: String = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        ) foreach { (i, k, v, p) =>
          // Option skips ids that fail to parse and come back as null.
          Option(class_2960.method_12829(p)) foreach { t =>
            this.contents(k) = summon[HasRegistry[Rune]].method_63535(t) //note: this won't throw on failing to look up
          }
        }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // For example, {1->A, 2->A, 3->B} becomes A->[1,2] and B->[3]; the index i then follows the
    // map's iteration order.
    val palette: Map[Rune, Iterable[java.lang.Long]] = this.contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette foreach { (k, v) =>
      val ns = summon[HasRegistry[Rune]].registryFor.method_10221(k)
      c.method_71469(s"$shift$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x =>
        ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))
      ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing (null) entries are written as 0
      c.method_71473(s"x$i" + 0, x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x$i" + 1, x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x$i" + 2, x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473(s"x$i" + 3, x3.toArray.map(x => if (x == null) 0 else x.intValue))
      // i numbers each palette group so that every group writes under its own keys.
      i += 1
    }
  }
}
