/*
 * Keeps a per-world map from packed long positions to runes, plus four long-to-int side tables
 * keyed by the same positions, and moves them to and from saved views. Reading may clear every
 * table first, then loads entries only when the stored count equals the companion's shift of 467.
 * Writing groups positions by rune and stores, per rune, its registry id, split positions and
 * side-table values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*

// debt: lots of shared structure among these classes, should be abstracted over
/*≠==-==============-==--=-~  -        -             -                ~==========--=-=--==-==-===--===≠*\
||  Storage for 467 runes                                                                             ||
\*≠==-==--===-======--===-===--=-~~--           -                       -~-==========----==-==--===≠*/
private[mica] case class RuneStorage467(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage:
  // absent positions read back as the empty rune
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage467
  final override given ComponentKey[Concrete] = RuneStorage467.key
  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so a view without it still clears all five tables before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    c.method_71425("c", -1) match
      // Any other value, including the default -1, leaves the tables untouched.
      case RuneStorage467.shift =>
        for
          (i, k, v, p) <- (0L until RuneStorage467.shift).map: i =>
            val k = c.method_71425(s"k$i", 0)
            val v = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          // Option turns a null parse result into None, so that slot is skipped.
          t <- Option(Identifier.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
  override def writeData(c: WriteView): Unit =
    // Inverting gives rune to positions; empty runes are dropped because absent keys already read
    // back as empty.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // i numbers palette entries densely from 0, so every key family written below shares one index
    // per rune.
    palette.foreach: (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"467$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Values are gathered in v's order, keeping the four x arrays aligned with h and d.
      val (p1, p2) = v.map: x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      .unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473(s"x$i${0}", x01.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x$i${1}", x11.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x$i${2}", x21.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x$i${3}", x31.toArray.map(x => if x == null then 0 else x))
      i += 1
private[mica] object RuneStorage467:
  val shift: RuneShift.RuneShift = 467
  /**
   * Components of this class are found through the mica:runes467 id.
   */
  given key: ComponentKey[RuneStorage467] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes467"), classOf[RuneStorage467])
