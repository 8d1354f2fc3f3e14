/*
 * Holds a per-world map from long keys to Rune values plus four long-to-int side maps, and moves
 * them to and from views as a component registered under the companion's key. Reading can first
 * clear every map, then fills contents from indexed entries resolved through the Rune registry,
 * but only when the "c" entry matches the companion's shift. Writing groups keys by rune, leaves
 * out EmptyRune, and stores each group's identifier parts, split keys and four side-map columns
 * under a running index.
 */
package org.quaroro.eu.pool.mica

import scala.language.unsafeNulls

import org.ladysnake.cca.api.v3.component.{
  ComponentKey,
  ComponentRegistry
}

import net.minecraft.storage.{
  WriteView,
  ReadView
}
import net.minecraft.util.Identifier as class_2960

import it.unimi.dsi.fastutil.longs.{
  Long2ObjectMap,
  Long2IntMap,
  Long2IntOpenHashMap
};

import net.minecraft.world.World;

private[mica] case class RuneStorage636(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import scala.collection.convert.ImplicitConversions.*
  
  override type Concrete = RuneStorage636
  
  override lazy final given ComponentKey[Concrete] = RuneStorage636.key
  
  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override def readData(c: ReadView): Unit =
    // All five maps are cleared only when the "m" flag is true; otherwise the loaded entries are
    // laid over the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    c.method_71425("c", -1L) match
      case RuneStorage636.shift =>
        for
          i <- (0L until RuneStorage636.shift)
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // Option drops entries where method_12829 yields null, so those keys are skipped instead
          // of failing the load.
          r <- Option(class_2960.method_12829(p))
        do
          contents.update(k, byHavingRegistry(summon[HasRegistry[Rune]]) method_63535 r)
        end for
      case _ => ()
  
  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->EmptyRune} becomes {A->[1,2]}, so
    // keys holding EmptyRune are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    // i gives each palette group one suffix that all of its entries share.
    var i: Int = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry(summon[HasRegistry[Rune]])) method_10221 k
      c.method_71469(s"636$i", ns.method_12836()) // namespace
      c.method_71469(s"p$i", ns.method_12832()) // path
      
      // unpackLong splits each long key into two parts, which are written as the parallel arrays h
      // and d.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      
      // Heap values are taken per key in the same order as h and d, so position j in every x array
      // belongs to the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      // missing heap entries come out as null and are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
      
      i += 1
    end for
  end writeData

private[mica] object RuneStorage636:

  val shift = RuneShift(636)

  lazy final given key: ComponentKey[RuneStorage636] =
    ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes636"),
      classOf[RuneStorage636]
    )
  
end RuneStorage636
