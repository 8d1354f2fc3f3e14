/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, as a component
 * registered under the key given below. readData may clear every map, then fills runes only when
 * the stored count marker equals shift. writeData groups keys by rune and writes each rune's name,
 * its split keys and its side-map values as parallel indexed arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage751:
  import RuneShift.*

  /**
   * Serves both as the marker that "c" must equal and as the number of indexed entries read, so k0
   * to k750.
   */
  val shift: RuneShift = 751

  given key: ComponentKey[RuneStorage751] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes751"), classOf[RuneStorage751])

private[mica] case class RuneStorage751(
    world: World, contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:

  // Lookups of absent keys give EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage751

  final override given ComponentKey[Concrete] = RuneStorage751.key

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so the maps are cleared unless "m" is stored as false.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other marker, including a missing one (-1), reads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage751.shift =>
        val data = (0L until RuneStorage751.shift).map: i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The name is looked up by the value v, not by the index i.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString)
          (i, k, v, p)
        for (i, k, v, p) <- data do
          val location = class_2960.method_12829(p)
          // Entries whose name fails to parse, and so give null, are skipped.
          Option(location).foreach: r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys and drops EmptyRune, so empty positions are never
    // written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach:
      case (k, v) =>
        val ns = registryFor[Rune].method_10221(k)
        c.method_71469(s"751$i", ns.method_12836)
        c.method_71469(s"p$i", ns.method_12832)
        // unpackLong splits each key in two, and the halves are stored as parallel arrays.
        val (h, l) = v.map(unpackLong).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // Each key's four side-map values go into four arrays aligned with h and d.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(identity))
        c.method_71473(s"x${i}1", x1.toArray.map(identity))
        c.method_71473(s"x${i}2", x2.toArray.map(identity))
        c.method_71473(s"x${i}3", x3.toArray.map(identity))
        i += 1
