/*
 * Keeps a world component that maps packed long positions to runes, with four long-to-int maps
 * alongside, and moves it through read and write views. Writing groups positions by rune and
 * stores, per palette index, the rune's identifier, the split positions and the four map values.
 * Reading can first clear all five maps, then loads entries only when the stored count equals
 * shift. The companion object holds shift and the component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage170
  (world: World,
   contents: Long2ObjectMap[Rune] = Duck.mkMap(),

   heap0: Long2IntMap = new Long2IntOpenHashMap(),
   heap1: Long2IntMap = new Long2IntOpenHashMap(),
   heap2: Long2IntMap = new Long2IntOpenHashMap(),
   heap3: Long2IntMap = new Long2IntOpenHashMap()) extends AbstractRuneStorage {

  // Absent positions read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  import RuneStorage170.*

  final override given ComponentKey[Concrete] = RuneStorage170.key
  override type Concrete = RuneStorage170

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so a view without "m" replaces all state; false merges loaded
    // entries into the existing maps.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing count gives -1, which falls to the default case, so nothing is loaded.
    val total = c.method_71425("c", -1L)
    total match
      // Each index i yields a position k, an int v, and the identifier stored under p followed by
      // v.
      case RuneStorage170.shift =>
        (0L until RuneStorage170.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }.foreach { case (i, k, v, p) =>
            val t = Identifier.method_12829(p)
            // A null parse result skips that entry rather than failing the load.
            Option(t).foreach { r =>
              contents.update(k, byHavingRegistry[Rune].method_63535(r))
            }
          }
      case _ => ()
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, without the empty rune
    val palette = contents
      .groupMap(_._2)(_._1)
      .-(EmptyRune)

    // Counts palette entries in iteration order; every key written for one rune shares its i.
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"$shift$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // Each position is split by unpackLong into two parts, kept as parallel arrays in the same
      // order as v.
      val (h, l) = v
        .map(unpackLong)
        .unzip

      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      val (p1, p2) = v
        .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
        .unzip

      val (x0, x1) = p1.unzip;
      val (x2, x3) = p2.unzip;

      // Null values are written as 0.
      c.method_71473(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x))
      i += 1
    }
  }
}

private[mica] object RuneStorage170 {
  val shift: RuneShift.RuneShift = RuneShift(170)

  // noinspection ScalaWeakerAccess,TypeAnnotation
  final lazy given key: ComponentKey[RuneStorage170] = ComponentRegistry
    .getOrCreate(Identifier.method_60655("mica", "runes170"), classOf[RuneStorage170])
}
