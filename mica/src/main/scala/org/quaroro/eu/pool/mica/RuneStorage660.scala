/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int side tables, and
 * moves it to and from saved data as a registered component. On load it reads indexed key, value
 * and name entries into the map, but only when the stored marker equals the class's shift. On save
 * it groups keys by rune, and writes each rune's name, its split keys and their four table values
 * under one shared index.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2385
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions._

private[mica] case class RuneStorage660(

  world: class_1937,

  contents: Long2ObjectMap[Rune] = Duck.mkMap(),

  heap0: Long2IntMap = new Long2IntOpenHashMap(),

  heap1: Long2IntMap = new Long2IntOpenHashMap(),

  heap2: Long2IntMap = new Long2IntOpenHashMap(),

  heap3: Long2IntMap = new Long2IntOpenHashMap()

) extends AbstractRuneStorage:

  override type Concrete = RuneStorage660

  final override given ComponentKey[Concrete] = RuneStorage660.key

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368) =

    // The flag defaults to true, so state is wiped unless data explicitly stores false, in which
    // case loaded entries merge into existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // The default of -1 means data without this entry fails the match below, so nothing is loaded.
    val storedShift = c.method_71425("c", -1L)

    storedShift match
      case RuneStorage660.shift =>
        (for
          i <- 0L until RuneStorage660.shift

          k = c.method_71425(s"k$i", 0)

          v = c.method_71424(s"v$i", 0)

          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p))
        .foreach {
          // Option drops a null parse result, so an unparsable name skips that entry.
          case (_, k, _, p) => Option(class_2960.method_12829(p)).foreach(r => contents.update(k, summon[class_2385[Rune]].method_63535(r)))
        }
      case _ => ()
    end match

  override def writeData(c: class_11372) =

    // Inverts contents into rune to keys, dropping EmptyRune; for example {1→A, 2→A, 3→B} gives
    // A→[1,2], B→[3].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0

    palette.foreach { case (k, v) =>

      val ns = registryFor[Rune].method_10221(k)

      c.method_71469(s"660$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      
      val (h, l) = v.map(x => unpackLong(x)).unzip
      
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Keys missing from a table read as that map's default return value.
      val (p0, p1) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

      val (x0, x1) = p0.unzip
      val (x2, x3) = p1.unzip
      
      // null entries are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x))

      i += 1
    }

  end writeData

private [mica] object RuneStorage660:

  import RuneShift._
  val shift: RuneShift = RuneShift(660)

  final given key : ComponentKey[RuneStorage660] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes660"), classOf[RuneStorage660])
end RuneStorage660
