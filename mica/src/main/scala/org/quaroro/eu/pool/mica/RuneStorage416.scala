/*
 * Keeps a per-world table from long keys to runes, plus four long-to-int side tables, and moves it
 * through read and write views. readData may first clear everything. It loads entries only when
 * the count stored under "c" equals 416. It then reads 416 key and palette-index pairs and
 * resolves each palette identifier through the rune registry. writeData groups keys by rune, skips
 * the empty rune, and writes each rune's identifier parts, unpacked keys and side-table values
 * under numbered names. The companion object supplies the 416 constant and the component key.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case
class RuneStorage416(world: World,
                     contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                     heap0: Long2IntMap = Long2IntOpenHashMap(),
                     heap1: Long2IntMap = Long2IntOpenHashMap(),
                     heap2: Long2IntMap = Long2IntOpenHashMap(),
                     heap3: Long2IntMap = Long2IntOpenHashMap())
  extends AbstractRuneStorage:

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override
  type Concrete = RuneStorage416

  override given ComponentKey[Concrete] = RuneStorage416.key

  override
  def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()

    // Any value other than 416 skips loading entirely.
    c.method_71425("c", -1L) match
      case RuneStorage416.shift =>
        (0L until RuneStorage416.shift)
          .map: i =>
            val k = c.method_71425(f"k$i", 0L)
            val v = c.method_71424(f"v$i", 0)
            val p = c.method_71428(f"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            val t: Identifier = Identifier.method_12829(p)
            // A null identifier leaves that key unset.
            if t != null then
              contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  override
  def writeData(c: WriteView): Unit =
    // For example, keys 5 and 9 both holding rune A give A -> [5, 9], written as palette slot 0
    // when A comes first.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor[Rune].method_10221(k)

      c.method_71469(f"416$i", ns.method_12836)
      c.method_71469(f"p$i", ns.method_12832)

      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473(f"h$i", h.toArray)
      c.method_71473(f"d$i", l.toArray)

      // Each key's four side-table values are split into the x{i}0 to x{i}3 arrays, in the same
      // order as the keys.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473(f"x${i}0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(f"x${i}3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
private[mica] object RuneStorage416:
  val shift: RuneShift.RuneShift = 416

  given key: ComponentKey[RuneStorage416] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes416"), classOf[RuneStorage416])
