/*
 * A per-world component holding runes under long keys, plus four long-to-int maps kept beside
 * them, and saving them to and loading them from views. readData may first clear all five maps,
 * accepts data only when the stored "c" value equals the companion's shift, then resolves each
 * stored identifier through the Rune registry into contents. writeData groups keys by rune, leaves
 * out EmptyRune, and writes one indexed set of fields per distinct rune.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs._

import net.minecraft.util._
import net.minecraft.storage._
import net.minecraft.world._

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions._

import Duck._

private[mica] case class RuneStorage41(world : World,
  val contents : Long2ObjectMap[Rune] = mkMap(),
  val heap0 : Long2IntMap = new Long2IntOpenHashMap,
  val heap1 : Long2IntMap = new Long2IntOpenHashMap,
  val heap2 : Long2IntMap = new Long2IntOpenHashMap,
  val heap3 : Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Missing keys then read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage41
  override def readData(c: ReadView): Unit =
    // All five maps are cleared together; if the flag is false, read entries overwrite matching
    // keys and the rest stay.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // Only a stored count of 41 is accepted. Any other value, including the -1 default, reads
    // nothing.
    c.method_71425("c", -1L) match
      case RuneStorage41.shift => ()
      case _ => return
    (0L until RuneStorage41.shift)
      .map{ i => 
        // The identifier is looked up by the stored value v, not by i, so two indices with v = 0
        // both read "p0".
        val k = c.method_71425("k" + i, 0L)
        val v = c.method_71424("v" + i, 0)
        val p = c.method_71428("p" + v, emptyRuneKey.toString())
        (i, k, v, p)
      } foreach {
         case (i, k, v, p) =>
         // A null parse result adds nothing to contents.
         Option(Identifier.method_12829(p)).foreach{ r =>
           contents.update(k, byHavingRegistry[Rune].method_63535(r))
          }
      }
  override def writeData(c: WriteView): Unit = 
    // Gives rune to keys, for example keys 1 and 2 holding rune A give A -> [1, 2]; empty slots
    // are never written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // One suffix per distinct rune, shared by all of that rune's fields.
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("41" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are gathered in the same key order as h and d, so position j in every array
      // refers to one key.
      val (p1, p2) = v.map{ k => ((heap0(k), heap1(k)), (heap2(k), heap3(k))) }.unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473("x" + i + "0", x01.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x11.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x21.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x31.toArray.map(_.asInstanceOf[Int]))
      i += 1
  override final given ComponentKey[Concrete] = RuneStorage41.key
end RuneStorage41

private[mica] object RuneStorage41:
  /**
   * Both the accepted "c" value and the bound of the read loop.
   */
  val shift: RuneShift.RuneShift = RuneShift(41)
  given key: ComponentKey[RuneStorage41] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes41"), classOf[RuneStorage41])
end RuneStorage41
