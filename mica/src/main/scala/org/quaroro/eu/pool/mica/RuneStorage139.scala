/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int maps, and moves it through
 * read and write views. readData may first empty all five maps, then loads entries only when the
 * "c" field equals shift. writeData groups keys by rune into palette entries, each written with
 * its rune's id parts, the split keys and the four matching values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier as id
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import scala.jdk.CollectionConverters.*
import net.minecraft.storage.WriteView
import net.minecraft.storage.ReadView
import RuneShift.RuneShift

private[mica] case class RuneStorage139(
  val world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:

  // Absent keys read as EmptyRune, not null, which is why writeData can drop that group.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage139

  final override given ComponentKey[Concrete] = RuneStorage139.key

  override def readData(c: ReadView): Unit =
    // When this is false, nothing is cleared and loaded entries are laid over the existing ones.
    if c.method_71433("m", true) then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    // only the 139 layout is readable; any other value loads nothing
    c.method_71425("c", -1) match
      // Matches the stable value 139, so slots k0..k138 are read.
      case RuneStorage139.shift =>
        ( for i <- 0L until RuneStorage139.shift yield
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p) )
        .foreach:
          case (i, k, v, p) =>
            // An entry is skipped when method_12829 gives null; the four long-to-int maps are
            // never filled on read.
            Option(id.method_12829(p)).foreach: r =>
              contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents, e.g. {1→A, 2→A, 3→B} gives A→[1, 2], B→[3].
    val palette = (contents.asScala.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"139$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)
      // Each key is split by unpackLong into the h and d arrays, index-aligned with the x arrays
      // below.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473(s"x${i}0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x31.toArray.map(_.asInstanceOf[Int]))
      // Counts palette entries, so the suffixes run 0, 1, 2 and so on.
      i += 1

private[mica] object RuneStorage139:
  val shift: RuneShift = 139
  given key: ComponentKey[RuneStorage139] = ComponentRegistry.getOrCreate(
    id.method_60655("mica", "runes139"),
    classOf[RuneStorage139])
