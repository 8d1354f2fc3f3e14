/*
 * Keeps a world component that maps long keys to Rune values, with four long-to-int side tables,
 * and saves and loads it through read and write views. readData can first clear all five maps. It
 * then loads entries only when the stored "c" value matches the shift constant, resolving each id
 * string through the Rune registry. writeData groups keys by rune, leaves out EmptyRune, and
 * writes for each remaining rune its id parts, its keys split by unpackLong and four int arrays
 * taken from the tables. The companion supplies the component key that the given instance returns.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs._

import scala.jdk.CollectionConverters._

private[mica] case class RuneStorage360(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {

  override type Concrete = RuneStorage360

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // If the "m" flag reads true, which is also its default, all five maps are emptied first, so
    // loading replaces the old state instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // Any other value, including the default -1, leaves the maps untouched.
    c.method_71425("c", -1L) match {
      case RuneStorage360.shift =>
        (0L until RuneStorage360.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { (i, k, v, p) =>
            {
              // ids that fail to parse are skipped
              Option(Identifier.method_12829(p)).foreach { r =>
                contents.asScala(k) = byHavingRegistry[Rune].method_63535(r)
              }
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    val palette = contents.asScala
      .groupMap(_._2)(_._1)
      .-(EmptyRune)

    var i = 0
    palette.foreach { (k, v) =>
      {
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"360$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)

        val (p1, p2) =
          // Heap values are gathered in the same key order as h and d, so all six arrays line up
          // index by index.
          v.map(v => ((heap0(v), heap1(v)), (heap2(v), heap3(v)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
        c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x.intValue))

        i += 1
      }
      ()
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage360.key

}

private[mica] object RuneStorage360 {
  val shift: RuneShift = RuneShift(360)

  given key: ComponentKey[RuneStorage360] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes360"),
    classOf[RuneStorage360],
  )

}
