/*
 * Keeps, per world, a map from packed long positions to runes plus four int side tables, and moves
 * them to and from saved data. readData can clear every map first, then loads entries only when
 * the stored "c" value equals the shift of 506, reading 506 indexed key, value and identifier
 * entries and resolving each parsable identifier through the rune registry. writeData groups
 * non-empty runes into a palette and writes, per palette index, the rune's id parts, its split
 * positions and the four side-table values in matching order.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.util.Identifier
import net.minecraft.storage.ReadView
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey
import net.minecraft.world.World
import scala.collection.convert.ImplicitConversions.*
import RuneShift.RuneShift

private[mica] object RuneStorage506 {

  val shift: RuneShift = 506
      
  given key: ComponentKey[RuneStorage506] = ComponentRegistry.getOrCreate(Identifier.of ("mica", "runes506"), classOf[RuneStorage506])
}
private[mica] case class RuneStorage506(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap,
  heap1: Long2IntMap = new Long2IntOpenHashMap,
  heap2: Long2IntMap = new Long2IntOpenHashMap,
  heap3: Long2IntMap = new Long2IntOpenHashMap
) extends AbstractRuneStorage {
  // Absent positions look up as EmptyRune instead of null; writeData leaves EmptyRune out of its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage506

  override def readData(c: ReadView): Unit =
    import c.*
    // The "m" flag defaults to true, so data without it replaces current contents; false keeps
    // existing entries and adds loaded ones.
    if c.getBoolean("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    getLong("c", -1) match
      case RuneStorage506.shift =>
        for ((i, k, v, p) <- for i <- 0L until RuneStorage506.shift yield
          val k = getLong("k" + i, 0)
          val v = getInt("v" + i, 0)
          val p = getString("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        )
          // An identifier that fails to parse leaves that position unchanged; a missing "p" entry
          // falls back to the empty rune key.
          Option(Identifier.tryParse(p)).foreach(r => contents(k) = byHavingRegistry(summon[HasRegistry[Rune]]).get(r))
      case _ => ()

  override def writeData (c: net.minecraft.storage.WriteView): Unit =
    import c.*
    // Positions grouped by their rune, without empty runes
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] = contents
      .groupMap(_._2)(_._1) - EmptyRune

    // Palette index, counting from 0, used as the suffix of every key written for one rune.
    var i: Int = 0;
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])).getId(k)
      putString("506" + i, ns.getNamespace)
      putString("p" + i, ns.getPath)

      val (h, l) = v.map(unpackLong).unzip
      putIntArray ("h" + i, h.toArray)
      putIntArray ("d" + i, l.toArray)

      // Each array is built from the same iteration of v, so index j in every array belongs to one
      // position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      putIntArray ("x" + i + "0", x0.toArray.map({ case null => 0; case x => x}))
      putIntArray ("x" + i + "1", x1.toArray.map({ case null => 0; case x => x}))
      putIntArray ("x" + i + "2", x2.toArray.map({ case null => 0; case x => x}))
      putIntArray ("x" + i + "3", x3.toArray.map({ case null => 0; case x => x}))
      i += 1
    }

  override given ComponentKey[Concrete] = RuneStorage506.key
}
