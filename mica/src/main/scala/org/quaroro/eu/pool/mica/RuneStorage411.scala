/*
 * Keeps a world's runes keyed by long positions, plus four int maps on the same keys, and saves
 * and loads them through views as a component. Writing groups positions by rune and stores, for
 * each rune, its identifier parts, the unpacked position halves and the four int values as
 * index-aligned arrays. Reading may clear everything first, then loads only when the stored "c"
 * value equals shift.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift
import org.quaroro.eu.pool.mica.RuneStorage411.given
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.*
import Rune.given
import Defs.given
import scala.language.unsafeNulls
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier

private[mica] case class RuneStorage411(
      val world: World,
      val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
      val heap0: Long2IntMap = new Long2IntOpenHashMap(),
      val heap1: Long2IntMap = new Long2IntOpenHashMap(),
      val heap2: Long2IntMap = new Long2IntOpenHashMap(),
      val heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage {
  // Absent keys read back as EmptyRune, and writeData drops that group, so unset and empty
  // positions save alike.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage411

  final override given ComponentKey[Concrete] = RuneStorage411.key

  override def readData(c: ReadView): Unit = {
    given ReadView = c
    // "m" defaults to true, so reads replace all maps unless it was stored false, in which case
    // entries merge in.
    if c.method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()

    // Any other value, including the -1 default when "c" is absent, loads nothing.
    summon[ReadView].method_71425("c", -1) match
    case RuneStorage411.shift =>
        ((0L until RuneStorage411.shift).map { i =>
          val k = summon[ReadView].method_71425("k" + i, 0)
          val v = summon[ReadView].method_71424("v" + i, 0)
          val p = summon[ReadView].method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach { case (i, k, v, p) =>
          // entries whose key doesn't parse as an identifier are skipped
          Option(Identifier.method_12829(p)).foreach { r =>
            contents(k) = byHavingRegistry.method_63535(r)
          }
        }
    case _ => ()
  }
  
  override def writeData(c: WriteView): Unit =
    given WriteView = c
    // Inverts contents, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}.
    var palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0

    palette.foreach {
      (k, v) =>
        val ns = registryFor(byHavingRegistry).method_10221(k)

        c.method_71469("411" + i, ns.method_12836())

        c.method_71469("p" + i, ns.method_12832())

        // h, d and the x arrays follow v's order, so index j across them describes one position.
        val (h, l) = (v.map(unpackLong(_)).unzip)
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        val (p1, p2) = v.map {
          (x) =>
            (
              (heap0(x), heap1(x)),
              (heap2(x), heap3(x))
            )
        }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing heap entries are written as 0
        c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))

        i += 1
    }

}

private[mica] object RuneStorage411:
  val shift: RuneShift = 411

  /**
   * Registers this class under the mica:runes411 component identifier.
   */
  given key: ComponentKey[RuneStorage411] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes411"),
    classOf[RuneStorage411]
  )
