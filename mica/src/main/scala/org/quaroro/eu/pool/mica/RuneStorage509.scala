/*
 * Keeps per-world state mapping packed long keys to Rune values, plus four long-to-int side
 * tables, registered under a component key. readData may first clear every map, then, when "c"
 * holds 509, reads 509 key/value/id triples and stores the registry entry for each parsable id.
 * writeData groups keys by rune and writes each group's id parts, unpacked keys and side-table
 * values under names suffixed by the group's index.
 */
package org.quaroro.eu.pool
package mica

import RuneShift.RuneShift

import Duck._

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.storage.{ReadView,WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private [mica] object RuneStorage509:
  val shift: RuneShift = 509

  given key: ComponentKey[RuneStorage509] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes509"), classOf[RuneStorage509])

private [mica] case class RuneStorage509(
      world: World,
      contents: Long2ObjectMap[Rune] = mkMap[Rune](),
      // sneaky sidetables. if we add more we might want to consider a different storage
      heap0: Long2IntMap = new Long2IntOpenHashMap,
      heap1: Long2IntMap = new Long2IntOpenHashMap,
      heap2: Long2IntMap = new Long2IntOpenHashMap,
      heap3: Long2IntMap = new Long2IntOpenHashMap,
  ) extends AbstractRuneStorage:
  override type Concrete = RuneStorage509
  override given ComponentKey[Concrete] = RuneStorage509.key

  // Lookups of absent keys give EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  // only the 509-entry layout is accepted; any other "c" value reads nothing
  override def readData(c: ReadView) =
    // When this flag is false, loaded entries are merged into the existing maps instead of
    // replacing them.
    if c.method_71433("m", true)
    then
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    (c.method_71425("c", -1L) match
      case 509: Long =>
        for {
          i <- 0L until RuneStorage509.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // The id is looked up by v, not i, so several entries can share one id string.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        } yield (i, k, v, p)
      case _ => IndexedSeq.empty)
    .foreach((i,k,v,p) =>
      for {
        // A null parse result skips the entry, leaving contents unchanged.
        t <- Option(Identifier.method_12829(p))
      } {
        contents(k) = byHavingRegistry.method_63535(t);
        ()
      }
    )

  // one entry per rune: its id, the unpacked positions and the four side-table columns
  override def writeData(c: WriteView) =
    // Inverts contents: keys 1 and 5 holding rune A give A -> (1, 5); EmptyRune entries are
    // dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0;
    for {
      (k, v) <- palette
    } {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("509" + i, ns.method_12836)
      c.method_71469("p"   + i, ns.method_12832)
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Keys missing from a side table read as that map's default return value.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(x => x.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(x => x.asInstanceOf[Int]))
      // Each group gets its own index.
      i += 1
    }
