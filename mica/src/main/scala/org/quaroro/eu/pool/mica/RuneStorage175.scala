/*
 * Keeps, per world, a map from long keys to runes plus four long-to-int side tables, and moves
 * them to and from saved data. Reading clears every table when the "m" flag is true or absent,
 * then reads 175 indexed entries only when the stored count is 175. Writing groups keys by rune,
 * drops EmptyRune, and stores each rune's identifier parts beside parallel arrays of key halves
 * and side-table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import Duck.mkMap
import RuneShift.RuneShift

private[mica] case class RuneStorage175(
  world: World,
  override val contents: Long2ObjectMap[Rune] = mkMap(),
  override val heap0: Long2IntMap = Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Keys that are absent read as EmptyRune instead of null, which is what lets writeData subtract
  // EmptyRune from the palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage175

  override def readData(c: ReadView): Unit =
    // For index i, reads a long under "k" and an int under "v", then the rune identifier text
    // under "p" plus that int, falling back to the empty rune's key text.
    inline def l(i: Long) = { val k = c.method_71425(s"k$i", 0L); val v = c.method_71424(s"v$i", 0); val p = c.method_71428(s"p$v", emptyRuneKey.toString); (i, k, v, p) }
    if c.method_71433("m", true) then
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    c.method_71425("c", -1L) match
      // Only a count equal to 175 is read; any other stored value falls to the default case and
      // reads nothing.
      case RuneStorage175.shift => // NOTE if you want worlds from old version, just add cases as well !
        val data = for i <- 0L until RuneStorage175.shift yield l(i)
        for (_, k, _, p) <- data do
          // A null identifier is skipped, so that key stays at EmptyRune.
          Option(Identifier.method_12829(p)).foreach(r => contents(k) = summon[Registry[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // positions grouped by rune, empty runes are not written
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Numbers the palette entries, so all arrays for one rune share this suffix.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"175$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())

      // Keeps the order of v, so position j in the h, d and x arrays always describes the same
      // key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip; val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

  final override given ComponentKey[Concrete] = RuneStorage175.key

private[mica] object RuneStorage175:
  val shift: RuneShift = 175
  final given key: ComponentKey[RuneStorage175] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes175"), classOf[RuneStorage175])
