/*
 * Holds a world's runes keyed by packed long positions, plus four int maps keyed by the same
 * positions, and saves and loads them as a component through read and write views. Reading may
 * first clear every map, then loads entries only when the stored count equals the shift constant.
 * Writing groups positions by rune and emits one id and a set of int arrays per rune.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component._
import org.quaroro.eu.pool.mica.Duck._

import scala.collection.convert.ImplicitConversions._

import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage._
import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }

private[mica] case class RuneStorage578(
  world:    World,
  contents: Long2ObjectMap[Rune] = mkMap(),
  heap0:    Long2IntMap = new Long2IntOpenHashMap(),
  heap1:    Long2IntMap = new Long2IntOpenHashMap(),
  heap2:    Long2IntMap = new Long2IntOpenHashMap(),
  heap3:    Long2IntMap = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:
  // Lookups of positions with no entry return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage578
  override def readData(c: ReadView): Unit =
    if c.getBoolean("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()

    // "c" defaults to -1, so a view without it loads nothing; the qualified name in the pattern
    // compares against the constant 578 rather than binding a new variable.
    c.getLong("c", -1) match
      case RuneStorage578.shift =>
        for
          (_, k, _, p) <- (0L until RuneStorage578.shift).map { i =>
            val k = c.getLong("k" + i, 0)
            val v = c.getInt("v" + i, 0)
            val p = c.getString("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          // An unparsable id string yields null, which Option turns into a skipped entry.
          r <- Option(Identifier.tryParse(p))
        do contents(k) = byHavingRegistry[Rune].get(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, contents {1→A, 2→A, 3→EmptyRune} becomes {A→[1, 2]}, so empty positions are
    // never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // Per rune: its id, the unpacked positions and the four heap values at each position
    palette.foreach { (k, v) =>
      val ns =
        registryFor[Rune].getId(k)

      // With i = 0 this key is "5780", because the shift 578 and i are concatenated as text.
      c.putString("" + RuneStorage578.shift + i, ns.getNamespace)
      c.putString("p" + i,      ns.getPath)

      val (h, l) = v.map(unpackLong).unzip
      c.putIntArray("h" + i, h.toArray)
      c.putIntArray("d" + i, l.toArray)

      val (p1, p2) = v
        .map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // Null boxed heap values are written as 0.
      c.putIntArray("x" + i + "0", x01.toArray.map(x => if x == null then 0 else x.intValue))
      c.putIntArray("x" + i + "1", x11.toArray.map(x => if x == null then 0 else x.intValue))
      c.putIntArray("x" + i + "2", x21.toArray.map(x => if x == null then 0 else x.intValue))
      c.putIntArray("x" + i + "3", x31.toArray.map(x => if x == null then 0 else x.intValue))
      i = i + 1
    }

  final override given ComponentKey[Concrete] = RuneStorage578.key

private[mica] object RuneStorage578:
  import RuneShift.RuneShift
  val shift: RuneShift = 578

  final given key: ComponentKey[RuneStorage578] =
    // Returns the key for the id mica:runes578, creating it on first use.
    ComponentRegistry.getOrCreate(Identifier.of("mica", "runes578"), classOf[RuneStorage578])
