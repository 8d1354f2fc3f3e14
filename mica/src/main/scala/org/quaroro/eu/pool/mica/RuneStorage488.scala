/*
 * Stores a world's runes by packed long position, plus four int values per position, as a
 * registered component. writeData groups positions by rune and writes each distinct rune's
 * identifier parts, unpacked positions and four parallel int arrays under index-suffixed keys.
 * readData may clear every map, then restores runes through the registry only when the stored "c"
 * equals the companion's shift.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs
import net.minecraft.storage.{ReadView, WriteView}

/** Rune storage component holding runes by packed position, with four auxiliary int heaps per position. */
private[mica] case class RuneStorage488
(
  world: World,
  contents: longs.Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: longs.Long2IntMap = new longs.Long2IntOpenHashMap,
  heap1: longs.Long2IntMap = new longs.Long2IntOpenHashMap,
  heap2: longs.Long2IntMap = new longs.Long2IntOpenHashMap,
  heap3: longs.Long2IntMap = new longs.Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  
  // Missing keys read as EmptyRune.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage488

  override given ComponentKey[Concrete] = RuneStorage488.key

  override def readData(c: ReadView): Unit =
    // The "m" flag defaults to true, so a view without it also clears every map.
    if c.method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    end if
    // Any other "c" value, including the -1 default when it is absent, loads nothing.
    c.method_71425("c", -1L) match
      case RuneStorage488.shift =>
        // Reads exactly shift entries; each v selects the p key that holds the identifier string.
        val pre = for i <- 0L until RuneStorage488.shift yield
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)
        end pre
        for (_, k, _, p) <- pre
        do
          // A null parse result becomes None, so that entry is skipped.
          Option(Identifier.method_12829(p)) foreach: r =>
            this.contents(k) = byHavingRegistry(using summon[HasRegistry[Rune]]).method_63535(r)
        end for
      case _ => ()
  end readData

  override def writeData(c: WriteView): Unit =
    // Inverts to rune -> positions without EmptyRune; {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]},
    // indexed 0 and 1 in iteration order.
    val palette = this.contents
      .groupMap((_, v) => v)((k, _) => k) - EmptyRune
    var i = 0
    for (k, v) <- palette
    do
      val ns = registryFor(using byHavingRegistry(using summon[HasRegistry[Rune]])).method_10221(k)
      c.method_71469(s"488$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map: packed =>
        unpackLong(packed)
      .unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Heap values follow v's order, so index j of each x array matches index j of h and d.
      val (p1, p2) = v.map: packed =>
        ((this.heap0(packed), this.heap1(packed)),
          (this.heap2(packed), this.heap3(packed)))
      .unzip
      val (x01, x11) = p1.unzip
      c.method_71473(s"x${i}0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x11.toArray.map(_.asInstanceOf[Int]))
      val (x21, x31) = p2.unzip
      c.method_71473(s"x${i}2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
    end for
  end writeData

end RuneStorage488
private[mica] object RuneStorage488:
  /**
   * readData loads runes only when "c" equals this value.
   */
  val shift: RuneShift.RuneShift = 488
  given key: ComponentKey[RuneStorage488] =
    ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes488"), classOf[RuneStorage488])
end RuneStorage488
