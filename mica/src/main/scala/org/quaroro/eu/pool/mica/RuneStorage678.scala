/*
 * A world-attached component that keeps runes by long key, plus four long-to-int side tables, and
 * persists them through a component key. readData can clear all five maps first, then loads
 * key-to-rune entries only when the stored count equals the shift. writeData groups keys by rune
 * and writes, for each rune, its registry namespace and path, the keys split into two arrays, and
 * the four side-table values for those keys.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.{class_1937, class_2960}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.collection.convert.ImplicitConversions.`map AsScala`
import net.minecraft.class_11368
import net.minecraft.class_11372
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] case class RuneStorage678(world: class_1937,
                                        contents : Long2ObjectMap[Rune] = Duck.mkMap(),
                                        heap0 : Long2IntMap = new Long2IntOpenHashMap,
                                        heap1 : Long2IntMap = new Long2IntOpenHashMap,
                                        heap2 : Long2IntMap = new Long2IntOpenHashMap,
                                        heap3 : Long2IntMap = new Long2IntOpenHashMap)
  extends AbstractRuneStorage:
  override type Concrete = RuneStorage678

  // Lookups of absent keys yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)

  override final given ComponentKey[Concrete] = RuneStorage678.key

  override def readData(c: class_11368): Unit =
    // The "m" flag defaults to true, so data without it also resets every map before loading.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing count reads as -1, which matches no shift and loads nothing.
    val n = c.method_71425("c", -1L)
    // only data written for exactly 678 entries is accepted
    n match
      case RuneStorage678.shift =>
        (for
          i <- 0L until RuneStorage678.shift
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        yield (i,k,v,p)).foreach((i,k,v,p) => {
          val t = class_2960.method_12829(p)
          // Option drops a null identifier, leaving that key unset.
          Option(t).foreach { r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        })
      case _ => ()

  override def writeData(c: class_11372): Unit =
    // Inverts the map: {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, with EmptyRune removed.
    val palette = contents.groupMap((k,v) => v)((k,v) => k) - EmptyRune
    // The counter i numbers palette entries 0, 1, 2… and suffixes every key written for that rune.
    palette.foldLeft(0){case (i,(k,v)) =>
      val ns = registryFor[Rune]().method_10221(k)
      c.method_71469(s"678$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      val (h,l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // Side-table values follow the same key order as the h and d arrays.
      val (p1,p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0,x1) = p1.unzip
      val (x2,x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}1", x1.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}2", x2.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473(s"x${i}3", x3.toArray.map[Int](x => if x == null then 0 else x))

      i + 1
    }

private[mica] object RuneStorage678:
  val shift : RuneShift = 678

  /**
   * Registered under the id mica:runes678.
   */
  given key: ComponentKey[RuneStorage678] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes678"), classOf[RuneStorage678])
