/*
 * Keeps a map from long keys to Rune values plus four long-to-int side maps for a World, and loads
 * and saves them through Minecraft read and write views. It serves as a Cardinal Components
 * component reached through the key in the companion object. readData may clear everything, then
 * reads indexed entries only when the stored "c" value matches shift. writeData groups keys by
 * rune into a palette and writes each rune's id, split keys and side-map values under indexed
 * names.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import RuneShift.RuneShift

import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import scala.collection.convert.ImplicitConversions.*

/**
 * Stores rune data */
private[mica] case class RuneStorage123 (
  val world: World
, val contents: Long2ObjectMap[Rune] = Duck.mkMap()
, val heap0: Long2IntMap = new Long2IntOpenHashMap()
, val heap1: Long2IntMap = new Long2IntOpenHashMap()
, val heap2: Long2IntMap = new Long2IntOpenHashMap()
, val heap3: Long2IntMap = new Long2IntOpenHashMap()
) 
extends AbstractRuneStorage {
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage123

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true when missing, so loaded entries replace the old ones instead of
    // merging with them.
    if c.method_71433("m", true) then 
      contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear()

    // A missing "c" reads as -1 and falls to the no-op case.
    c.method_71425("c", -1L) match
    case RuneStorage123.shift => 
      // Ids that fail to parse come back null, so Option skips them and leaves that key unchanged.
      0L.until(RuneStorage123.shift)
        .map(i => 
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // the palette entry is looked up by the stored value, not by the index
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
          )
        .foreach((i, k, v, p) => 
          Option(class_2960.method_12829(p)).foreach(r => 
            contents.update(k, byHavingRegistry[Rune].method_63535(r)))
          )
      ()
    case _ => ()
    end match
    ()
  }

  override def writeData(c: WriteView): Unit = {
    // For example, {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, and EmptyRune keys are dropped,
    // so they are never saved.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    // The palette index increases by one for each rune, in the map's iteration order.
    var i = 0
    palette.foreach((k,v) => 
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("123" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h,l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1,p2) = 
        v.map(x => ((heap0.apply(x),heap1.apply(x)),(heap2.apply(x),heap3.apply(x))))
          .unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))

      i += 1
    )
  }

  final override given ComponentKey[Concrete] = RuneStorage123.key
}
private[mica] object RuneStorage123 {
  val shift: RuneShift = 123

  /** The `ComponentKey` for accessing the [[RuneStorage123]] via CCA */
  final given key: ComponentKey[RuneStorage123] =
    // Returns the key registered under "mica:runes123", creating it on first use.
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes123")
    , classOf[RuneStorage123]
    )
}
