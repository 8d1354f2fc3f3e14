package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import scala.collection.convert.ImplicitConversions.*

import Duck.mkMap

private[mica] case class RuneStorage226(
  val world: World,
  val contents:
    Long2ObjectMap[Rune] = mkMap[Rune](),
  val heap0:
    Long2IntMap          = new Long2IntOpenHashMap(),
  val heap1:
    Long2IntMap          = new Long2IntOpenHashMap(),
  val heap2:
    Long2IntMap          = new Long2IntOpenHashMap(),
  val heap3:
    Long2IntMap          = new Long2IntOpenHashMap(),
)
extends AbstractRuneStorage:
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage226
  override def readData(c: ReadView): Unit =
    // When the "m" flag reads true, all five maps are cleared first, so the read replaces the
    // stored state instead of merging into it.
    if (c method_71433 ("m", true))
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear

    (c method_71425 ("c", -1)) match
      // Entries are read only when the stored count "c" equals 226.
      case RuneStorage226.shift =>
        // Accumulate the palette entries
        val palette_nbt_decoded =
          for i <- 0L until RuneStorage226.shift yield
            val k = (c method_71425 ("k"    +i, 0)) // Key as packed long
            val v = (c method_71424 ("v"    +i, 0))  // Palette index for this key
            // The path is looked up by palette index v, not by i, so several keys can share one
            // palette path.
            val p =  (c method_71428 ("p"+v, emptyRuneKey.toString))
                       // ^ Path (registry key) of the palette
            (i, k, v, p)

        // Foreach Key and the interned palette, set the palette in the contents map for the key value
        for (i, k, v, p) <- palette_nbt_decoded do
          val t = Identifier method_12829 p
          // A path that does not parse yields null; that key is skipped and keeps reading as
          // EmptyRune.
          if null != t then
            contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    var i = 0

    // Reverse Map the contents to get the palette
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // Each distinct rune becomes palette entry i, and every key holding it is written under that
    // same i.
    for (k,v) <- palette do

      val ns = byHavingRegistry[Rune].registryFor method_10221 k

      // Put the palette entry's namespace and path
      (c method_71469 ("226"+i, ns.method_12836) )
      (c method_71469 ("p"  +i, ns.method_12832) )

      // Put the unpacked key arrays associated with this palette entry
      val (h,l) = v.map(unpackLong(_)).unzip

      (c method_71473 ("h"+i, h.toArray) )
      (c method_71473 ("d"+i, l.toArray) )

      // Heap values follow the same key order as the h and d arrays, so position j refers to one
      // key in all six arrays.
      val (p1, p2) = (v.map(x => ( (heap0(x), heap1(x)), (heap2(x), heap3(x)) ) )
        .unzip)

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      (c method_71473 ("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int])) )
      (c method_71473 ("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int])) )
      (c method_71473 ("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int])) )
      (c method_71473 ("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int])) )

      i += 1

    ()

  override given ComponentKey[Concrete] = RuneStorage226.key

private[mica] object RuneStorage226:
  val shift: RuneShift.RuneShift = RuneShift(226)
  given key: ComponentKey[RuneStorage226] = ComponentRegistry getOrCreate (
    Identifier.method_60655("mica", "runes226"),
    classOf[RuneStorage226],
  )
