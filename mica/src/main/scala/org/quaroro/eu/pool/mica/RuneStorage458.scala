/*
 * Keeps a per-world component that maps long keys to runes, alongside four long-to-int tables.
 * readData can clear all state, then fills the rune map from entries whose identifiers resolve in
 * the rune registry, but only when the stored "c" value matches the companion's shift. writeData
 * groups keys by rune and writes, per group index, the rune's namespace and path, each key split
 * into two ints, and the four table values for each key.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import scala.collection.convert.ImplicitConversions.*
 
private[mica] case class RuneStorage458(
  override val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage458
  final override lazy given ComponentKey[Concrete] = RuneStorage458.key
  // Absent keys read as EmptyRune instead of null, so lookups need no null check.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    import RuneStorage458.shift
    // A missing "m" flag counts as true, so by default a load replaces all state rather than
    // merging into it.
    if c getBoolean("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other "c" value, including the -1 default when absent, leaves the maps as they were
    // after the optional clear.
    c getLong("c", -1) match
      case `shift` =>
        for
          i <- 0L until shift
          k = c getLong("k" + i, 0)
          v = c getInt("v" + i, 0)
          p = c getString("p" + v, emptyRuneKey.toString())
        do
          val t = Identifier tryParse p
          // Identifiers that fail to parse are skipped, leaving that key unset.
          if t != null then contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    import RuneStorage458.shift
    // Groups keys by rune, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}; the EmptyRune group is
    // dropped, so such keys are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0;
    for (k, v) <- palette do
      val ns = registryFor(Rune.byHavingRegistry).getId(k)
      c.putString(s"458$i", ns.getNamespace())
      c.putString(s"p$i", ns.getPath())
      // The two arrays run parallel to the heap arrays below, one slot per key of this group.
      val (h, l) = v.map(k => unpackLong(k)).unzip
      c.putIntArray(s"h$i", h.toArray)
      c.putIntArray(s"d$i", l.toArray)
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.putIntArray(s"x$i" + "0", x0.toArray.map(n => if n == null then 0 else n.intValue))
      c.putIntArray(s"x$i" + "1", x1.toArray.map(n => if n == null then 0 else n.intValue))
      c.putIntArray(s"x$i" + "2", x2.toArray.map(n => if n == null then 0 else n.intValue))
      c.putIntArray(s"x$i" + "3", x3.toArray.map(n => if n == null then 0 else n.intValue))
      i = i + 1
end RuneStorage458

private[mica] object RuneStorage458:
  val shift = RuneShift(458)

  /** The `ComponentKey` that allows you to retrieve the component instance
    * from a provider.
    */
  final lazy given key: ComponentKey[RuneStorage458] =
    // Fetches the key registered under mica:runes458, creating it on first use.
    ComponentRegistry getOrCreate (
      Identifier of ("mica", "runes458"),
      classOf[RuneStorage458]
    )
