/*
 * Keeps a per-world component mapping long keys to Rune values, plus four long-to-int side maps.
 * readData can clear everything first, then rebuilds entries only when the stored count equals
 * shift. writeData groups keys by Rune and writes each group's registry id, split keys and
 * side-map values as position-aligned arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import scala.collection.mutable
import scala.collection.convert.ImplicitConversions._

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap}
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import RuneShift.RuneShift

private[mica] case class RuneStorage656(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage656
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // A missing or true "m" flag wipes all five maps, so loaded data replaces the old state; false
    // merges onto it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1L)) match {
        case RuneStorage656.shift => 
            (0L until RuneStorage656.shift).map { i =>
                val k = c.method_71425(s"k$i", 0L)
                val v = c.method_71424(s"v$i", 0)
                // The name is looked up by v, not i, so entries sharing a v share one name.
                val p = c.method_71428(s"p$v", emptyRuneKey.toString)
                (i, k, v, p)
              }
              .foreach{ (_, k, _, p) => // i v not used
                val v = class_2960.method_12829(p)
                // Unparseable names give null and are skipped; a missing k defaults to 0, so later
                // such entries overwrite key 0.
                Option(v).foreach( r => {
                    contents(k) = byHavingRegistry[Rune].method_63535(r)
                } )
              }
        case _ => ()
    }
    
  }

  override def writeData(c: WriteView): Unit = {
    val palette: Map[Rune, mutable.Iterable[java.lang.Long]] = 
        // Dropping the EmptyRune group keeps empty slots out of the palette.
        contents.groupMap(_._2)( _._1 ) - EmptyRune
    var i = 0
    palette.foreach( (k, v) => {
        val ns = 
            registryFor(using byHavingRegistry[Rune]).method_10221(k)
        c.method_71469(s"656$i", ns.method_12836())
        c.method_71469(s"p$i", ns.method_12832())
        // Keys keep their group order, so position n in h, d and every x array describes the same
        // key.
        val (h, l) = v.map(x => unpackLong(x)).unzip
        c.method_71473(s"h$i", h.toArray)
        c.method_71473(s"d$i", l.toArray)
        // save heap
        val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // missing heap entries are written as 0
        c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
        i += 1
    } )
  }

  final override given ComponentKey[Concrete] = RuneStorage656.key

private[mica] object RuneStorage656:
  val shift: RuneShift = RuneShift(656)

  given key: ComponentKey[RuneStorage656] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes656"),
    classOf[RuneStorage656])
