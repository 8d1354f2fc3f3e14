/*
 * Holds, alongside a world, a map from long keys to runes plus four long-to-int tables, and moves
 * them to and from saved views. Reading may first empty all five maps, then fills the rune map
 * only when the marker stored under "c" equals the shared shift value. Writing groups keys by
 * rune, drops EmptyRune, and stores each rune's keys and table values as parallel arrays under a
 * running index.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage618(world : World, 
                            contents : Long2ObjectMap[Rune] = Duck.mkMap(), heap0 : Long2IntMap = new Long2IntOpenHashMap, heap1 : Long2IntMap = new Long2IntOpenHashMap, heap2 : Long2IntMap = new Long2IntOpenHashMap, heap3 : Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage:
  // Absent keys read back as EmptyRune rather than null.
  contents defaultReturnValue EmptyRune

  override type Concrete = RuneStorage618

  override def readData(c : ReadView) : Unit =
    // With the flag true, including when the true fallback is used, all five maps are emptied
    // first; with false, loaded entries are merged over existing ones.
    if c method_71433 ("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Any other marker, such as the -1 fallback when nothing was stored, leaves the maps
    // untouched.
    c method_71425 ("c", -1L) match
      case RuneStorage618.shift =>
        for
          i <- 0L until RuneStorage618.shift
          k =  c method_71425 ("k" + i, 0L)
          v =  c method_71424 ("v" + i, 0)
          p =  c method_71428 ("p" + v, emptyRuneKey.toString)
        do
          val t = class_2960 method_12829 p
          // A null parse result is skipped rather than stored.
          Option(t) foreach { r => contents(k) = byHavingRegistry method_63535 r }
      case _ => ()
    end match

  override def writeData(c : WriteView) : Unit =
    // Inverts contents into rune to keys, e.g. {1→A, 2→A, 3→B} becomes {A→[1,2], B→[3]}, so each
    // rune is written once.
    val palette = (contents.groupMap { _._2 } { _._1 }) - EmptyRune
    var i = 0
    palette foreach { (k, v) =>
      val ns = registryFor(byHavingRegistry) method_10221 k
      c method_71469 ("618" + i, ns.method_12836)
      c method_71469 ("p" + i, ns.method_12832)
      // Each key is split into two parts; position j in every array for index i refers to the same
      // key.
      val (h, l) = (v map unpackLong).unzip
      c method_71473 ("h" + i, h.toArray)
      c method_71473 ("d" + i, l.toArray)
      val (p1, p2) = (v map { x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries come back as null and are stored as 0
      c method_71473 ("x" + i + "0", x0.toArray map { _.asInstanceOf[Int] })
      c method_71473 ("x" + i + "1", x1.toArray map { _.asInstanceOf[Int] })
      c method_71473 ("x" + i + "2", x2.toArray map { _.asInstanceOf[Int] })
      c method_71473 ("x" + i + "3", x3.toArray map { _.asInstanceOf[Int] })

      i += 1
    }

  final override given ComponentKey[Concrete] = RuneStorage618.key
private[mica] object RuneStorage618:
  val shift : RuneShift.RuneShift = RuneShift(618)

  /**
   * The component key is registered under mica:runes618 and serves as each instance's given key.
   */
  final given key : ComponentKey[RuneStorage618] = ComponentRegistry getOrCreate (class_2960 method_60655 ("mica", "runes618"), classOf[RuneStorage618])
