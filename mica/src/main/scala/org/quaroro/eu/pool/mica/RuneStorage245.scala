/*
 * Keeps a map from long keys to runes, plus four long-to-int maps, as a component registered under
 * a fixed key. Reading may first clear all five maps, then loads entries only when the stored "c"
 * value matches the shift. Writing groups the keys by rune and stores one numbered block of
 * parallel arrays for each rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage245(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap,
  override val heap1: Long2IntMap = new Long2IntOpenHashMap,
  override val heap2: Long2IntMap = new Long2IntOpenHashMap,
  override val heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:
  import RuneStorage245.{*, given}

  override type Concrete = RuneStorage245

  // Absent keys read as EmptyRune rather than null, so EmptyRune serves as the blank value.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The boolean defaults to true, so unless it is stored as false, loaded entries replace the
    // old ones instead of merging with them.
    if (c.method_71433("m", true))
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // only data stored with shift 245 is accepted
    c.method_71425("c", -1) match
    case RuneStorage245.shift =>
      for
        i <- 0L until RuneStorage245.shift
        k = c.method_71425(s"k$i", 0)
        v = c.method_71424(s"v$i", 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      do
        val id = class_2960.method_12829(p)
        // A null id skips the entry, leaving whatever was there for k.
        if id ne null then contents(k) = byHavingRegistry.method_63535(id)
    case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents, so {1→A, 2→A, 3→B} becomes A→[1,2] and B→[3], then drops EmptyRune keys.
    val palette = contents.groupMap[Rune, java.lang.Long](_._2)(_._1) - EmptyRune
    var i = 0
    palette
      .foreach: (k, v) =>
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469("245" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // Each array keeps v's order, so h, d and the x arrays stay aligned entry by entry.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Keys missing from a heap map get that map's default return value.
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.toInt))
        c.method_71473("x" + i + "1", x1.toArray.map(_.toInt))
        c.method_71473("x" + i + "2", x2.toArray.map(_.toInt))
        c.method_71473("x" + i + "3", x3.toArray.map(_.toInt))
        i += 1

  final override given ComponentKey[Concrete] = RuneStorage245.key

private[mica] object RuneStorage245:
  val shift: RuneShift.RuneShift = RuneShift(245)

  final given key: ComponentKey[RuneStorage245] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes245"), classOf[RuneStorage245])
