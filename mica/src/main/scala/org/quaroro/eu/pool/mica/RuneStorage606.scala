/*
 * Keeps, per world, a map from long keys to runes plus four long-to-int side tables, and saves
 * them through the component key built below. Saving groups keys by rune into a palette and, for
 * each entry, writes its registry id, the split key parts and the side-table values. Loading may
 * first clear all five maps, then reads entries only when the stored version equals shift.
 */
package org.quaroro.eu.pool.mica
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.{class_1937 as RWorld, class_11372 as RWriteView, class_11368 as RReadView}
import net.minecraft.class_2960 as RIdentifier
import org.ladysnake.cca.api.v3.component.ComponentRegistry as RCRegistry
import org.ladysnake.cca.api.v3.component.ComponentKey as RCKey

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import RuneStorage606.*

private[mica] object RuneStorage606:
  val shift: RuneShift.RuneShift = RuneShift(606)

  final given key: RCKey[RuneStorage606] = RCRegistry.getOrCreate(RIdentifier.method_60655("mica", "runes606"), classOf[RuneStorage606])

private[mica] case class RuneStorage606(
  world: RWorld,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),

  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),

) extends AbstractRuneStorage:
  // Keys with no entry read back as EmptyRune rather than null, and writeData drops that rune from
  // its palette so it is never saved.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage606
  final override given given_ComponentKey_Concrete: RCKey[Concrete] = RuneStorage606.key

  override def readData(c: RReadView): Unit =
    // The flag defaults to true, so data without it replaces all five maps; when it is false,
    // loaded entries are laid over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Only the current format version is accepted; any other version is ignored
    val version = c.method_71425("c", -1)
    // A missing version reads as -1 and matches no shift, leaving the maps as the clearing step
    // left them.
    version match
      case `shift` =>
        // Every index below shift is read, with 0 and the empty rune's key as defaults for missing
        // entries.
        val tmp = for {
          i <- 0L until shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } yield (i, k, v, p)

        for {
          (i, k, v, p) <- tmp
        } {
          // Strings that do not parse as an identifier give null and are skipped.
          val t = RIdentifier.method_12829(p)
          Option(t).foreach(r => {
            contents(k) = byHavingRegistry(using summon[HasRegistry[Rune]]).method_63535(r)
          })
        }
      case _ => ()

  override def writeData(c: RWriteView): Unit =

    // Inverting contents gives each rune the list of keys holding it; for example, keys 5 and 9
    // holding one rune yield that rune -> [5, 9].
    val palette = (contents.groupMap {
      _._2
    } {
      _._1
    }) - EmptyRune
    var i = 0
    for {
      (k, v) <- palette
    } {
      val ns = registryFor(byHavingRegistry(using summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469(RuneStorage606.shift.toString() + i, ns.method_12836()) // namespace
      c.method_71469("p" + i, ns.method_12832()) // path

      // unpackLong splits each key into two parts, kept as parallel arrays in the same order as
      // the keys.
      val (h, l) = v.map(unpackLong(_)).unzip

      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)

      // Side-table values follow the same key order, and keys with null values are written as 0.
      val (p1, p2) = (v map {x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))}).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x"+i+"0", x0.toArray map (x => if x == null then 0 else x.intValue))
      c.method_71473("x"+i+"1", x1.toArray map (x => if x == null then 0 else x.intValue))
      c.method_71473("x"+i+"2", x2.toArray map (x => if x == null then 0 else x.intValue))
      c.method_71473("x"+i+"3", x3.toArray map (x => if x == null then 0 else x.intValue))

      i += 1
    }
