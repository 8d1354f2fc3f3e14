/*
 * Keeps a world component that maps packed long positions to runes, alongside four int maps keyed
 * by the same positions. readData may first clear all five maps, then loads entries only when the
 * stored count under "c" equals shift, resolving each rune from an identifier string. writeData
 * groups positions by rune, leaves out EmptyRune, and numbers each group with i. Each group's keys
 * hold the rune id's two parts, its positions split by unpackLong, and the four int values per
 * position.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.{class_2385, class_2960}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

//noinspection UnstableApiUsage
private[mica] case class RuneStorage746(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap[Rune](),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
  // Looking up an absent position returns EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage746

  override def readData(c: ReadView): Unit =
    // With "m" set, or missing, which defaults to true, the read replaces the current contents
    // instead of merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other count, including the -1 default when "c" is absent, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage746.shift => (0L until RuneStorage746.shift)
          .map { i =>
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach {
            // A null from the identifier parse skips that entry and leaves contents unchanged for
            // k.
            case (_, k, _, p) => Option(class_2960.method_12829(p)).foreach(r => {
              contents(k) = summon[class_2385[Rune]].method_63535(r)
            })
          }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("746" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // Each position becomes two parallel arrays, one for each half that unpackLong returns.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Positions missing from a heap map read as that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map {
        case null => 0
        case x => x
      })
      c.method_71473("x" + i + "1", x1.toArray.map {
        case null => 0
        case x => x
      })
      c.method_71473("x" + i + "2", x2.toArray.map {
        case null => 0
        case x => x
      })
      c.method_71473("x" + i + "3", x3.toArray.map {
        case null => 0
        case x => x
      })
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage746.key
end RuneStorage746

//noinspection UnstableApiUsage
private[mica] object RuneStorage746:
  val shift: RuneShift = 746
  given key: ComponentKey[RuneStorage746] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes746"), classOf[RuneStorage746])
