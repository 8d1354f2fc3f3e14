/*
 * Keeps a per-world map from long keys to Rune values plus four long-to-int maps, saved and loaded
 * as a component registered under "mica:runes593". readData may first clear all five maps, then
 * fills contents only when the stored "c" value matches shift. writeData groups contents by rune
 * into a palette and writes, per palette entry, the rune's id, its keys split by unpackLong, and
 * each key's four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

import RuneShift.*

private[mica] case class RuneStorage593(
    world: World,
    contents:      Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage593
  override final lazy given ComponentKey[Concrete] = RuneStorage593.key

  override def readData(c: ReadView): Unit =
    // "m" defaults to true, so a view lacking it still clears everything; false makes loaded
    // entries merge over existing ones.
    if c.method_71433("m", true) then
      // clear first
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    // A missing "c" yields -1, which never matches, so nothing loads.
    c.method_71425("c", -1L) match
      case RuneStorage593.shift =>
        // read
        for {
          // Reads 593 slots; "v"+i selects which "p" id a slot uses, falling back to
          // emptyRuneKey's text.
          i <- 0L until RuneStorage593.shift
          k = c.method_71425("k"+i, 0L)
          v = c.method_71424("v"+i, 0)
          p = c.method_71428("p"+v, emptyRuneKey.toString)
        } do
          // unparsable ids are skipped
          Option(class_2960.method_12829(p)).foreach: r =>
            contents(k) = registry.method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit = 
    // Maps each rune to every key holding it, minus EmptyRune; e.g. {1->A, 2->A, 3->EmptyRune}
    // becomes {A->[1, 2]}.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for (k, v) <- palette do
      val ns = registry.method_10221(k)
      c.method_71469("593"+i, ns.method_12836())
      c.method_71469("p"+i, ns.method_12832())
      // "h"+i and "d"+i are parallel arrays in the same order as v.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h"+i, h.toArray)
      c.method_71473("d"+i, l.toArray)
      // write heap values
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x"+i+"0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x"+i+"3", x3.toArray.map(_.asInstanceOf[Int]))

      i += 1

private[mica] object RuneStorage593:
  /**
   * readData compares this with "c" and uses it as the slot count.
   */
  val shift: RuneShift = 593
  
  final lazy given key: ComponentKey[RuneStorage593] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes593"), classOf[RuneStorage593]
  )
