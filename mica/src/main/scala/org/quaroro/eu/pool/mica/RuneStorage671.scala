/*
 * Holds a per-world map from long keys to Rune values, plus four long-to-int side tables, and
 * saves them as a component under the key runes671. Reading may first clear all five maps. It then
 * fills contents from indexed entries, but only when the stored "c" long equals the shift 671,
 * resolving each identifier through the Rune registry. Writing groups keys by rune and drops
 * EmptyRune. For each distinct rune it stores the rune's identifier, its keys split into two int
 * arrays, and the four side-table values for each key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.util.Identifier
import RuneShift.*
import Duck.{*, given}
import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage671(
                                         world: World,
                                         contents: Long2ObjectMap[Rune] = mkMap(),
                                         `heap0`: Long2IntMap = new Long2IntOpenHashMap(),
                                         `heap1`: Long2IntMap = new Long2IntOpenHashMap(),
                                         `heap2`: Long2IntMap = new Long2IntOpenHashMap(),
                                         `heap3`: Long2IntMap = new Long2IntOpenHashMap(),
                                       ) extends AbstractRuneStorage:

  // Absent keys read back as EmptyRune instead of null; writeData drops this same value from its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage671

  override def readData(c: ReadView): Unit =
    // A missing "m" flag counts as true, so loaded data replaces existing state unless the flag is
    // false.
    if c.getBoolean("m", true) then
      contents.clear()
      `heap0`.clear()
      `heap1`.clear()
      `heap2`.clear()
      `heap3`.clear()

    // only data tagged with this storage's shift is accepted
    c.getLong("c", -1) match
      case RuneStorage671.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage671.shift).map: i =>
            val k = c.getLong("k" + i, 0)
            val v = c.getInt("v" + i, 0)
            // The identifier is looked up by the value index v, not by i, so several keys can
            // share one palette entry.
            val p = c.getString("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          // tryParse yields null on malformed text, and Option turns that into a skipped entry.
          r <- Option(Identifier.tryParse(p))
        do contents.update(k, byHavingRegistry[Rune].get(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // i numbers distinct runes, so the second rune writes "6711", "p1", "h1" and "d1".
    var i = 0
    for
      (k, v) <- palette
    do
      val ns = registryFor[Rune].getId(k)
      c.putString("671" + i, ns.getNamespace)
      c.putString("p" + i, ns.getPath)
      val (h, l) = v.map(unpackLong).unzip
      c.putIntArray("h" + i, h.toArray)
      c.putIntArray("d" + i, l.toArray)
      val (p1, p2) = v.map(x => (`heap0`(x) -> `heap1`(x)) -> (`heap2`(x) -> `heap3`(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // "x" + i + 0 concatenates as text, so rune 1 writes the arrays "x10" through "x13".
      c.putIntArray("x" + i + 0, x0.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + 1, x1.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + 2, x2.toArray.map(_.asInstanceOf[Int]))
      c.putIntArray("x" + i + 3, x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage671.key

private[mica] object RuneStorage671:
  val shift: RuneShift = 671

  /**
   * Registers the component key "mica:runes671" for this class, or returns it if it already
   * exists.
   */
  final given key: ComponentKey[RuneStorage671] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes671"), classOf[RuneStorage671])
