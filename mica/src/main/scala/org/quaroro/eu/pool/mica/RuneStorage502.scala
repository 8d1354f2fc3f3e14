/*
 * Persists rune placements for a world: contents maps packed long positions to runes, and four
 * long-to-int heaps hold extra values per position. readData may clear every map, then fills
 * contents only when the count stored under "c" equals the companion's shift. writeData groups
 * positions by rune and writes one numbered set of keys per rune. The companion supplies shift and
 * the lazily registered component key.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import scala.language.implicitConversions
import scala.language.postfixOps
import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import scala.collection.convert.ImplicitConversions.`map AsScala`

import Duck.mkMap

private[mica] case class RuneStorage502(
       world:World,
       contents:Long2ObjectMap[Rune]=mkMap(),
       heap0:Long2IntMap=new Long2IntOpenHashMap(),
       heap1:Long2IntMap=new Long2IntOpenHashMap(),
       heap2:Long2IntMap=new Long2IntOpenHashMap(),
       heap3:Long2IntMap=new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  final override lazy given ComponentKey[Concrete] = RuneStorage502.key

  override type Concrete = RuneStorage502

  // Absent positions then read back as EmptyRune instead of null.
  contents defaultReturnValue EmptyRune

  override def readData(c: ReadView): Unit = c match {
    case c=>

      // With the flag unset, loaded entries merge into existing maps instead of replacing them.
      if (c.method_71433("m", true)) {
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
      }

      // The default -1 never equals shift, so a view without "c" loads nothing.
      c.method_71425("c", -1L) match  {
        case RuneStorage502.shift=>
          (0L until RuneStorage502.shift).map(i=> {
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey toString)
            (i, k, v, p)
          }).foreach((_, k, _, p)=> {
            val t = class_2960.method_12829(p)
            // Identifiers that fail to parse come back null and are skipped.
            Option(t).foreach(r=> {
              contents(k) = byHavingRegistry[Rune] method_63535 r
            })
          })
        case _ => ()
      }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune, empty runes left out
    val palette = contents
      .groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    palette.foreach((k, v)=> {
      val ns = registryFor[Rune] method_10221 k
      c.method_71469("502"+i, ns method_12836)
      c.method_71469("p"+i, ns method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h toArray)
      c.method_71473("d" + i, l toArray)

      // Heap values follow the same order as v, so index j matches across all arrays.
      val (p1, p2) = v.map(x=> ((heap0 apply x, heap1 apply x), (heap2 apply x, heap3 apply x))).unzip;
      {
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i +"0", x0.toArray.map(i=> if (i eq null) 0 else i))
        c.method_71473("x" + i +"1", x1.toArray.map(i=> if (i eq null) 0 else i))
        c.method_71473("x" + i +"2", x2.toArray.map(i=> if (i eq null)  0 else i))
        c.method_71473("x" + i +"3", x3.toArray.map(i=> if (i eq null)  0 else i))
      }

      i+=1
    })
  }


private[mica] object RuneStorage502:
  /**
   * Also the entry count readData requires.
   */
  val shift:RuneShift = 502

  final lazy given key: ComponentKey[RuneStorage502] = {
    val k = class_2960.method_60655("mica", "runes502")
    ComponentRegistry getOrCreate(k, classOf[RuneStorage502])
  }
