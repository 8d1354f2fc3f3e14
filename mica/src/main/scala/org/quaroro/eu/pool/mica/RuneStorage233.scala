/*
 * Keeps a per-world component that maps packed long positions to runes, along with four parallel
 * Long2IntMaps of per-position integers, and moves it to and from save views. Writing groups
 * positions by rune into a palette and, for each palette index, stores the rune identifier's two
 * parts, the unpacked position halves and the four heap values. Reading restores entries only when
 * the stored count equals the companion's shift value.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.util.Identifier
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage233(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap, heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap, heap3: Long2IntMap = new Long2IntOpenHashMap
                                       ) extends AbstractRuneStorage :
  override type Concrete = RuneStorage233

  // missing positions read as the empty rune
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The five maps are reset only when this call returns true; otherwise the entries read in are
    // merged into the existing data.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val n = c.method_71425("c", -1L)

    n match
      case RuneStorage233.shift =>
        (0L until RuneStorage233.shift).map { i =>
          val k = c.method_71425(s"k$i", 0L)
          val v = c.method_71424(s"v$i", 0)
          // The string is looked up by v rather than i, so several entries can share one; a
          // missing one falls back to emptyRuneKey.
          val p = c.method_71428(s"p$v", emptyRuneKey.toString())
          (i, k, v, p)
        }.foreach { case (i, k, v, p) =>
          // A string that does not parse yields null and its entry is skipped.
          Option(Identifier.method_12829(p)).foreach{ r =>
            contents(k) = byHavingRegistry.method_63535(r)
          }
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // For example, {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]}, and positions explicitly holding
    // EmptyRune are dropped.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach{ case (k, v) =>
      val ns = byHavingRegistry.registryFor.method_10221(k)
      c.method_71469(s"233$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h, l) = v.map(_.unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // A position absent from a heap map yields that map's default return value.
      val (p1, p2) = (for (x <- v) yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      // The key joins index and slot, so i=1 writes x10 through x13.
      c.method_71473(s"x$i" + 0, x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 1, x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 2, x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x$i" + 3, x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
    }

  override final lazy given ComponentKey[Concrete] = RuneStorage233.key

private[mica] object RuneStorage233:
  import RuneShift.*

  val shift = RuneShift(233)

  final lazy given key: ComponentKey[RuneStorage233] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes233"), classOf)
