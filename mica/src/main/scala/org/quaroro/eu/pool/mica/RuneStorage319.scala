/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, as a component
 * registered under the mica:runes319 key. readData can clear all five maps, then loads key and
 * rune entries only when the stored count equals the shift of 319. writeData groups keys by rune
 * and writes, for each rune, its identifier, its unpacked keys and the four side-table values for
 * those keys.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift

import scala.language.implicitConversions
import scala.collection.convert.ImplicitConversions.*

import net.minecraft.class_2960
import net.minecraft.world.World
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] object RuneStorage319 {

  val shift: RuneShift = 319

  given key: ComponentKey[RuneStorage319] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes319"),
    classOf[RuneStorage319]
  )

}

private[mica] case class RuneStorage319 (
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:

  // Keys that are absent return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune) // no nulls

  override type Concrete = RuneStorage319

  final override given ComponentKey[Concrete] = RuneStorage319.key

  override def readData(c: ReadView): Unit =
    import c.*
    // The flag defaults to true, so data without it replaces the current contents instead of
    // merging into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other count skips loading, including the -1 default used when the entry is missing.
    c.method_71425("c", -1L) match
    case RuneStorage319.shift => 
      (0L until RuneStorage319.shift).map { i =>
        val k = method_71425("k" + i, 0L)
        val v = method_71424("v" + i, 0)
        val p = method_71428("p" + v, emptyRuneKey.toString())
        (i, k, v, p)
      }.foreach {
        case (i, k, v, p) =>
          // An identifier that can't be parsed gives null, and Option drops it, so that entry is
          // skipped.
          val t = class_2960.method_12829(p)
          Option(t).foreach(r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
          )
      }
    case _ => ()

  override def writeData(c: WriteView): Unit =
    import c.*
    // Inverts the map: if keys 5 and 9 both hold rune A, the result holds A -> (5, 9).
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette.foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      method_71469("319" + i, ns.method_12836())
      method_71469("p" + i, ns.method_12832())

      // Each key is split into two parts, written as parallel arrays that share the same position.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      method_71473("h" + i, h.toArray)
      method_71473("d" + i, l.toArray)

      val (p1, p2) = v.map(x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x))) 
      ).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // Null side-table values are written as 0.
      method_71473("x" + i + "0", x0.toArray.map(_ match {
          case null => 0
          case x => x
        })
      )
      method_71473("x" + i + "1", x1.toArray.map(_ match {
          case null => 0
          case x => x
        })
      )
      method_71473("x" + i + "2", x2.toArray.map(_ match {
          case null => 0
          case x => x
        })
      )
      method_71473("x" + i + "3", x3.toArray.map(_ match {
          case null => 0
          case x => x
        })
      )

      // The index moves on once per rune, so all arrays for one rune share the suffix i.
      i += 1
    }
