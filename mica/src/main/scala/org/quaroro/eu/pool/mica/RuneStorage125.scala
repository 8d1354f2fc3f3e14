/*
 * Stores a per-world component that maps long keys to runes, alongside four long-to-int tables.
 * Writing groups the keys by rune and stores, for each rune, its identifier, its split keys and
 * their table values; reading restores runes only when the stored "c" equals the shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.collection.convert.ImplicitConversions.*

private[mica] object RuneStorage125:
  val shift = RuneShift(125)
  given key: ComponentKey[RuneStorage125] =
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes125"), classOf[RuneStorage125])

private[mica] case class RuneStorage125(
  world: net.minecraft.world.World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage125

  override final given ComponentKey[Concrete] = RuneStorage125.key

  // Absent keys read as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // A missing "m" counts as true and wipes all five maps; a stored false merges into the current
    // state.
    if c.getBoolean("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // Any other "c", including the -1 used when it is absent, loads nothing.
    c.getLong("c", -1) match
      case RuneStorage125.shift =>
        for
          i <- 0L until RuneStorage125.shift
          k = c.getLong(s"k$i", 0)
          v = c.getInt(s"v$i", 0)
          // The identifier is looked up by v, so several keys can share one string.
          p = c.getString(s"p$v", emptyRuneKey.toString)
        do
          // Strings that fail to parse leave that key unset.
          Option(net.minecraft.util.Identifier.tryParse(p)).foreach(r => contents(k) = byHavingRegistry[Rune].get(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents, e.g. {1->A, 2->A, 3->B} gives A->[1,2], B->[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette)
      val ns = registryFor[Rune].getId(k)
      c.putString(s"125$i", ns.getNamespace)
      c.putString(s"p$i", ns.getPath)
      val (hs, ls) = v.map(unpackLong(_)).unzip
      c.putIntArray(s"h$i", hs.toArray)
      c.putIntArray(s"d$i", ls.toArray)
      // Gathered in the same key order as h and d, so index j lines up across all arrays.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are written as 0
      c.putIntArray(s"x${i}0", x0.toArray.map(x => if (x == null) 0 else x))
      c.putIntArray(s"x${i}1", x1.toArray.map(x => if (x == null) 0 else x))
      c.putIntArray(s"x${i}2", x2.toArray.map(x => if (x == null) 0 else x))
      c.putIntArray(s"x${i}3", x3.toArray.map(x => if (x == null) 0 else x))
      i += 1
