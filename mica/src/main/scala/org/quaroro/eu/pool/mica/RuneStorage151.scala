/*
 * Keeps, per world, a map from long keys to runes plus four long-to-int side tables, and saves or
 * loads them through component data. writeData groups keys by rune into indexed entries, storing
 * each rune's identifier, the split halves of its keys and the matching side-table values as
 * parallel arrays. readData may clear everything first, then loads only when the "c" field equals
 * shift.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import scala.collection.convert.ImplicitConversions.`map AsScala`

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

import RuneShift.*

private[mica] case class RuneStorage151(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage151
  // Missing keys read back as EmptyRune rather than null, and writeData relies on this marker to
  // leave empty entries out.
  contents.defaultReturnValue(EmptyRune)
  override given ComponentKey[Concrete] = RuneStorage151.key

  override def readData(c: class_11368): Unit =
    import c.method_71425
    import c.method_71428
    // The "m" flag defaults to true, so data without it wipes all five maps before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()
    // This matches the stable identifier shift, so loading runs only when "c" equals 151; the
    // fallback of -1 skips it.
    method_71425("c", -1) match
      case RuneStorage151.shift =>
        for
          i <- 0l until RuneStorage151.shift
          k = method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = method_71428(s"p${v}", emptyRuneKey.toString)
          // Option drops entries whose identifier string parses to null instead of storing them.
          r <- Option(class_2960.method_12829(p))
        do contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    import c.method_71469
    import c.method_71473

    // This inverts contents into a map from rune to keys: keys 5 and 9 both holding rune A give A
    // -> (5, 9).
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      method_71469(s"151$i", ns.method_12836())
      method_71469(s"p$i", ns.method_12832())

      // h and d stay parallel to v, so index j in each array refers to the same key.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      method_71473(s"h$i", h.toArray)
      method_71473(s"d$i", l.toArray)

      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // heap lookups come back boxed; missing entries are written as 0
      method_71473(s"x$i" + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      method_71473(s"x$i" + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      method_71473(s"x$i" + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      method_71473(s"x$i" + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1

private[mica] object RuneStorage151:
  val shift: RuneShift = 151

  given key: ComponentKey[RuneStorage151] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes151"),
      classOf[RuneStorage151]
    )
