package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions._
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import net.minecraft.util.Identifier
import net.minecraft.world.World
import RuneShift._

import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

private[mica] object RuneStorage696 {
  /**
   * Shift value shared by every instance; readData compares the stored "c" entry against it and
   * also uses it as the number of indexed entries to read.
   */
  val shift: RuneShift = RuneShift(696)
  given key: ComponentKey[RuneStorage696] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes696"), classOf[RuneStorage696])
}

private[mica] case class RuneStorage696(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  import RuneStorage696.{*, given}
  override type Concrete = RuneStorage696
  // Lookups of absent keys return EmptyRune instead of null, and writeData drops the EmptyRune
  // group so empty cells are never written.
  contents.defaultReturnValue(EmptyRune)

  final override given ComponentKey[Concrete] = key

  override def readData(c: ReadView): Unit = {
    // With "m" absent or true, all five maps are cleared first, so the read replaces the current
    // state instead of merging into it.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Reading goes ahead only when the stored "c" equals shift; the default of -1 or any other
    // value leaves the maps unchanged.
    c.method_71425("c", -1L) match {
      case RuneStorage696.shift => // read palette and data
        val data = for {
          i <- 0L until RuneStorage696.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The name is looked up by the index v read for this entry, not by i, so entries that
          // share v resolve to the same name.
          p = c.method_71428("p" + v, emptyRuneKey.toString())
        } yield (i, k, v, p)
        data
          .foreach { (_, k, _, p) =>
            val t = Identifier.method_12829(p)
            // Option skips any entry whose parsed identifier is null, so those keys keep returning
            // EmptyRune.
            Option(t)
              .foreach(r => contents(k) = byHavingRegistry.method_63535(r))
          }
      case _ => ()
    }
  }
  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to positions, so each distinct non-empty rune is written once
    // with all its keys.
    val palette = contents
      .groupMap(_._2)(_._1)
      - EmptyRune
    // Counter that numbers palette entries in iteration order and suffixes every key written for
    // that entry.
    var i = 0
    palette.foreach { (k, v) =>
      {
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469(RuneStorage696.shift + "" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        // Each long position is split by unpackLong into two parts, stored as the parallel arrays
        // h and d.
        val (h, l) = v.map(unpackLong(_)).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        // Gathers the four heap values for each position; a position missing from a heap gets that
        // map's default, 0 unless changed. The arrays x<i>0 to x<i>3 line up index-for-index with
        // h and d.
        val (p1, p2) = v.map(v => ((heap0(v), heap1(v)), (heap2(v), heap3(v)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1
      }
    }
  }
}
