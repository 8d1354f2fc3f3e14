/*
 * Keeps a per-world map from packed long positions to runes, plus four int tables keyed by the
 * same positions, and moves them to and from a component's saved data. Reading can clear all five
 * maps first, then loads entries only when the stored count equals the shift value, resolving each
 * stored identifier through the rune registry. Writing groups positions by rune, drops empty
 * runes, and stores each group's identifier, split positions and four table values as parallel
 * arrays numbered by group. The companion holds the shift value and the lazily created component
 * key.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import org.ladysnake.cca.api.v3.component.ComponentKey

import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372

import it.unimi.dsi.fastutil.longs.*

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960

private[mica] case class RuneStorage107
( world: class_1937
, contents: Long2ObjectMap[Rune] = Duck.mkMap()
, heap0: Long2IntMap = Long2IntOpenHashMap()
, heap1: Long2IntMap = Long2IntOpenHashMap()
, heap2: Long2IntMap = Long2IntOpenHashMap()
, heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  // Absent positions read as EmptyRune rather than null, so lookups need no null check.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage107

  override def readData(c: class_11368): Unit =
    import c.*
    // A missing "m" counts as true, so by default every map is emptied before loading.
    if method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Entries load only when "c" equals the shift; any other value leaves the maps as they are
    // after the optional clear.
    method_71425("c", -1) match
      case RuneStorage107.shift =>
        ( for
            i <- 0L until RuneStorage107.shift.toInt
            k = method_71425(s"k$i", 0L)
            v = method_71424(s"v$i", 0)
            p = method_71428(s"p$v", emptyRuneKey.toString)
        yield (i, k, v, p)
        ).foreach: (i, k, v, p) =>
            val t = class_2960.method_12829(p)
            // An identifier that fails to parse gives null, which Option turns into a skipped
            // entry.
            Option(t).foreach: r =>
              contents(k) = Rune.registry.method_63535(r)
      case _ => ()
    
  override def writeData(c: class_11372): Unit =
    import c.*
    // positions grouped by rune, empty runes left out
    val palette = contents.groupMap(_(1))(_(0)) - EmptyRune
    var i = 0
    palette.foreach: (k, v) =>
      val ns = registryFor(Rune.registry).method_10221(k)
      method_71469(s"107$i", ns.method_12836())
      method_71469(s"p$i", ns.method_12832())
      // Each position splits into two parts, saved as parallel arrays under h and d.
      val (h, l) = v.map(unpackLong).unzip
      method_71473(s"h$i", h.toArray)
      method_71473(s"d$i", l.toArray)
      val (p1, p2) = v.map: x =>
        Tuple2( Tuple2(heap0(x), heap1(x))
              , Tuple2(heap2(x), heap3(x)) )
      .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // The group index and table number are joined, so group 1 writes "x10" through "x13".
      method_71473(s"x$i" + "0", x0.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x$i" + "1", x1.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x$i" + "2", x2.toArray.map(_.asInstanceOf[Int]))
      method_71473(s"x$i" + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1
    
  override given ComponentKey[Concrete] = RuneStorage107.key


private[mica] object RuneStorage107:
  val shift: RuneShift = RuneShift(107)

  import org.ladysnake.cca.api.v3.component.ComponentRegistry
  /**
   * Being lazy, the registry lookup runs only on first use of the key.
   */
  lazy given key: ComponentKey[RuneStorage107] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes107"), classOf[RuneStorage107])
