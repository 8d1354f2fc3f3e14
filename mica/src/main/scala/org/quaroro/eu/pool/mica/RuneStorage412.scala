/*
 * Keeps a per-world map from packed long positions to runes, alongside four long-to-int maps, and
 * moves that data through save views. readData may clear all five maps, then restores rune entries
 * only when the stored "c" value equals the shift constant. writeData groups positions by rune and
 * writes each rune's identifier, unpacked positions and heap values under index-suffixed keys. The
 * companion object supplies the component key and that shift constant.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.*

import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage412(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap,
  val heap1: Long2IntMap = new Long2IntOpenHashMap,
  val heap2: Long2IntMap = new Long2IntOpenHashMap,
  val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Missing keys then read as EmptyRune rather than null, which is the same value writeData drops
  // from the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage412

  override def readData(c: ReadView): Unit =
    // With "m" absent, the default true clears all five maps before anything is loaded.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" yields -1, which takes the empty branch and leaves the maps as they are.
    c.method_71425("c", -1L) match
      case RuneStorage412.shift =>
        val data = for
          i <- 0L until RuneStorage412.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        yield (i, k, v, p)

        data.foreach: (i, k, v, p) =>
          // Parsing can give null for malformed text, and Option then skips that entry instead of
          // storing it.
          val t = Identifier.method_12829(p)
          Option(t).foreach: r =>
            contents.asScala.update(k, byHavingRegistry(using summon[HasRegistry[Rune]]).method_63535(r))
      case _ => ()

  // Groups positions by rune, so each rune is written once with its packed positions and heap values.
  override def writeData(c: WriteView): Unit =
    // Example: positions 5 and 9 both holding rune R give the palette entry R -> [5, 9].
    val palette = contents.asScala.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(using byHavingRegistry(using summon[HasRegistry[Rune]]))
        .method_10221(k)
      c.method_71469("412" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Positions absent from a heap map read as that map's default return value, which is zero
      // unless it was changed.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val ((x01, x11), (x21, x31)) = (p1.unzip, p2.unzip)
      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
      // i counts palette entries from 0, so each rune gets distinct key suffixes.
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage412.key
}

private[mica] object RuneStorage412:
  val shift: RuneShift.RuneShift = RuneShift(412)
  /**
   * Returns the component key registered under this identifier and class, creating it on first
   * use.
   */
  given key: ComponentKey[RuneStorage412] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes412"),
    classOf[RuneStorage412]
  )
