/*
 * Stores a world's runes keyed by packed long positions, alongside four long-to-int side maps, and
 * moves them through component data. readData may clear all five maps, then reads shift indexed
 * entries only when the count under "c" equals shift. writeData groups positions by rune, skips
 * EmptyRune, and writes for each rune its name, split positions and side-map values as parallel
 * arrays.
 */
package org.quaroro.eu.pool.mica

import AAA_Macros.*
import Defs.*
import RuneShift.*

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

private[mica] case class RuneStorage486(
     world: class_1937
   , contents: Long2ObjectMap[Rune] = Duck.mkMap()
   , heap0: Long2IntMap = new Long2IntOpenHashMap
   , heap1: Long2IntMap = new Long2IntOpenHashMap
   , heap2: Long2IntMap = new Long2IntOpenHashMap
   , heap3: Long2IntMap = new Long2IntOpenHashMap
  ) extends AbstractRuneStorage:

  override type Concrete = RuneStorage486

  // Missing positions read back as the empty rune
  this.contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    import c.*

    // An absent "m" also clears the maps, since the default is true.
    if method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()

    method_71425("c", -1L) match
      // Entries are read only when the stored count matches shift; an absent count reads as
      // -1.
      case RuneStorage486.shift =>
        import scala.language.unsafeNulls

        def readEntry(c: class_11368, i: Long): (Long, Long, Int, String) =
          import c.*

          // Entry i holds a position and a palette index v; the rune name comes from "p"+v.
          val k = method_71425("k" + i, 0L)
          val v = method_71424("v" + i, 0)
          val p = method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)

        inline def storeEntry(t: (Long, Long, Int, String)) =
          val (i, k, v, p) = t

          // A null parse leaves the position unset, so it reads back as EmptyRune.
          Option(class_2960.method_12829(p)).foreach: r =>
            this.contents.put(k, AAA_Macros.byHavingRegistry[Rune].method_63535(r))

        (0L until RuneStorage486.shift).map(readEntry(c, _)).foreach(storeEntry(_))
      case _ => ()

  end readData

  override def writeData(c: class_11372): Unit =
    // Positions 1->A, 2->A, 3->B give A->[1,2], B->[3]; positions holding EmptyRune are dropped.
    val palette: Map[Rune, collection.mutable.Iterable[java.lang.Long]] = this.contents.asScala.groupMap(_._2)(_._1) - EmptyRune

    var i = 0

    palette.foreach: (k, v) =>
      val ns = AAA_Macros.registryFor(AAA_Macros.byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("486" + i, ns.method_12836()) // namespace
      c.method_71469("p" + i, ns.method_12832()) // path

      // Each position splits into two parts, kept in v's order.
      val (ha, da) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, ha.toArray)
      c.method_71473("d" + i, da.toArray)

      // Reading the side maps in v's order keeps index j of every x array aligned with index j of
      // h and d.
      val (p1, p2) = v.map(x => ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // One i per rune keeps each rune's keys separate.
      i.+=(1)

  end writeData

  final override lazy given ComponentKey[Concrete] = RuneStorage486.key
end RuneStorage486

private[mica] object RuneStorage486:
  val shift: RuneShift = 486
  
  import scala.language.unsafeNulls
  
  given key: ComponentKey[RuneStorage486] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes486"), classOf[RuneStorage486])
end RuneStorage486
