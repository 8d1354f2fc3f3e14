/*
 * Stores runes by long position, with four long-to-int side maps, as a component registered under
 * the id "runes209". readData can first clear all five maps. It then rebuilds entries only when
 * the value under "c" equals shift. writeData groups positions by rune and writes each group's
 * identifier, position parts and side-map values under keys suffixed with a running index.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.Duck.*
import org.quaroro.eu.pool.mica.Rune.given
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage209(
    world: World,
    contents: Long2ObjectMap[Rune] = mkMap(),
    heap0: Long2IntMap = new Long2IntOpenHashMap,
    heap1: Long2IntMap = new Long2IntOpenHashMap,
    heap2: Long2IntMap = new Long2IntOpenHashMap,
    heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage:

  override type Concrete = RuneStorage209

  // Missing positions read as EmptyRune rather than null, which writeData relies on when dropping
  // EmptyRune.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Palette with NBT
    c.method_71425("c", -1L) match
      // A qualified stable identifier, so this case matches only when the value read equals 209.
      case RuneStorage209.shift =>
        for
          i <- 0L until RuneStorage209.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option skips an entry whose identifier parse returns null.
          r <- Option(Identifier.method_12829(p))
        do contents.asScala(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Palette with NBT
    val palette = (contents.asScala.groupMap(_._2)(_._1) - EmptyRune)
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("209" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Side-map values are gathered in the same position order, keeping every written array
      // aligned with h and d.
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x))

      // The counter gives each rune group distinct keys.
      i += 1

  final override given ComponentKey[Concrete] = RuneStorage209.key

private[mica] object RuneStorage209:
  val shift: RuneShift = 209

  final given key: ComponentKey[RuneStorage209] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes209"), classOf[RuneStorage209])
