/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side maps, and registers it
 * as a component under a shared key. readData may clear everything first, then loads entries only
 * when the stored "c" value matches the object's shift, resolving each stored identifier through
 * the rune registry. writeData groups keys by rune and writes the rune's id, the unpacked keys and
 * the side-map values per rune.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World

private[mica] object RuneStorage172:
  val shift: RuneShift = RuneShift(172)
  final given key: ComponentKey[RuneStorage172] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes172"), classOf[RuneStorage172])

private[mica] case class RuneStorage172(
  override val world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage172
  final override given ComponentKey[Concrete] = RuneStorage172.key
  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // A missing "m" entry counts as true, so the loaded data replaces the current contents instead
    // of merging into them.
    val clear = c.method_71433("m", true)
    if clear then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    (c.method_71425("c", -1L): @unchecked) match
      case a if a == RuneStorage172.shift =>
        for
          i <- (0L until RuneStorage172.shift)
          k  = c.method_71425(s"k$i", 0L)
          v  = c.method_71424(s"v$i", 0)
          p  = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          val t = Identifier.method_12829(p)
          // A null identifier is skipped, leaving that key unset.
          for r <- Option(t) do
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys; e.g. {1->A, 2->A, 3->B} gives A->[1,2] and B->[3], so A
    // and B each get their own index i.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"172$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Values are gathered per key in v's order, so entry j of every x array lines up with entry
      // j of h and d.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // absent keys come back as null and are written as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
