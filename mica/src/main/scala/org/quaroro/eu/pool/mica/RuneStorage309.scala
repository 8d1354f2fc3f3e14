/*
 * Keeps a per-world map from packed long positions to runes, plus four int maps keyed by the same
 * positions, and persists them under the component key "mica:runes309". writeData groups positions
 * by rune and writes, per rune index, the rune's identifier parts, the unpacked positions and
 * their four heap values. readData clears all maps when the "m" flag (default true) is set, and
 * restores runes only when the stored "c" value equals the shift constant.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}
import RuneShift.given

private[mica]
case class RuneStorage309(world: World, 
                          contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                          heap0: Long2IntMap = new Long2IntOpenHashMap(),
                          heap1: Long2IntMap = new Long2IntOpenHashMap(),
                          heap2: Long2IntMap = new Long2IntOpenHashMap(),
                          heap3: Long2IntMap = new Long2IntOpenHashMap())
extends AbstractRuneStorage:
  // Absent positions read as EmptyRune instead of null, which is why writeData drops the EmptyRune
  // group.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage309
  override given ComponentKey[Concrete] = RuneStorage309.key
  
  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing "c" reads as -1 and matches nothing, so the maps keep whatever the optional clear
    // left.
    c.method_71425("c", -1L) match
      case RuneStorage309.shift =>
        (for i <- 0L until RuneStorage309.shift yield
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        ) foreach { case (i, k, v, p) =>
          val id = Identifier.method_12829(p)
          // A null identifier is skipped through Option, so that entry is not stored.
          Option(id) foreach { r => 
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        }
      case _ => ()
    
  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes are not stored
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // The index gives every key written for one rune the same suffix, e.g. "p0", "h0", "x00".
    var i = 0
    palette foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("309" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // Each packed position is split into two parts, written as parallel arrays in the same order
      // as v.
      val (h, l) = (v map { unpackLong(_) }).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // A position missing from a heap map reads as that map's default return value, so all four
      // arrays match v in length.
      val (p1, p2) = (v map { p => ((heap0(p), heap1(p)), (heap2(p), heap3(p))) }).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray map { x => x.asInstanceOf[Int] })
      c.method_71473("x" + i + "1", x1.toArray map { x => x.asInstanceOf[Int] })
      c.method_71473("x" + i + "2", x2.toArray map { x => x.asInstanceOf[Int] })
      c.method_71473("x" + i + "3", x3.toArray map { x => x.asInstanceOf[Int] })
      i += 1
    }

private[mica] 
object RuneStorage309:
  /**
   * readData accepts stored data only when its "c" value equals this 309.
   */
  val shift: RuneShift.RuneShift = 309

  given key: ComponentKey[RuneStorage309] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes309"), classOf[RuneStorage309])
