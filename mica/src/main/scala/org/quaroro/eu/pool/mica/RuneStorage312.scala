/*
 * Keeps, for each world, a map from long keys to runes and four long-to-int side maps, and exposes
 * them as a synced component under a registered key. Reading clears every map when flag "m" is
 * true or absent. It then loads 312 key/rune entries only when the stored count "c" equals the
 * shift. Writing groups keys by rune and stores, for each rune, the two parts of its identifier,
 * its keys split into two halves and the matching side-map values, all as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component._
import org.ladysnake.cca.api.v3.component.sync._
import net.minecraft.world._
import net.minecraft.util._
import net.minecraft.storage._

import scala.jdk.CollectionConverters._
import it.unimi.dsi.fastutil.longs._

private[mica] object RuneStorage312:
  import RuneShift._
  val shift: RuneShift = 312
  
  /**
   * This given is also what the class-level given at the end returns, so both resolve to the same
   * registered key.
   */
  given key: ComponentKey[RuneStorage312] = 
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes312"), classOf[RuneStorage312])
end RuneStorage312

private[mica] case class RuneStorage312(world: World,
  contents: Long2ObjectMap[Rune] =  Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(), heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(), heap3: Long2IntMap = new Long2IntOpenHashMap(),
  ) extends AbstractRuneStorage, PlayerSyncPredicate, AutoSyncedComponent:
  
  override type Concrete = RuneStorage312
  // Lookups of missing keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  
  //region NBT
  override def readData(c: ReadView): Unit = 
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    end if 

    // The count defaults to -1, which never matches 312, so data without "c" loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage312.shift => 
        for
          (_, k, v, p) <- (0L until RuneStorage312.shift)
            .map{i => 
              val k = c.method_71425("k" + i, 0L)
              val v = c.method_71424("v" + i, 0)
              val p = c.method_71428("p" + v, emptyRuneKey.toString)
              (i, k, v, p)
            }
        do
          // The Option skips the entry when parsing yields null.
          for r <- Option(Identifier.method_12829(p))
          do contents.asScala.update(k, byHavingRegistry(using summon[HasRegistry[Rune]]).method_63535(r))
        end for
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Example: {1→A, 2→A, 5→B} gives A→[1,2] and B→[5], and any keys mapped to EmptyRune are
    // dropped.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for case ((k, v)) <- palette do
      val ns = registryFor(byHavingRegistry(using summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469("312" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // Arrays h, d and x0 to x3 all follow the key order of v, so index j in each of them
      // describes the same key.
      val (p1, p2) = v.map{x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))}.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing entries unbox to 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i = i + 1
  end writeData
  //endregion
  
  override given ComponentKey[Concrete] = RuneStorage312.key
end RuneStorage312
