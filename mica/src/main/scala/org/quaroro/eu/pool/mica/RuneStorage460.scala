/*
 * Persists a world's map from long keys to runes, along with four long-to-int heap maps, as a
 * component registered under the key in the companion object. writeData groups the keys by rune
 * and gives each rune an index. For each rune it stores the rune's identifier, both unpacked
 * halves of each key and the four heap values for each key, all as arrays at that index. readData
 * may first clear all five maps. It rebuilds only contents, from per-entry "k", "v" and "p"
 * entries, and the heap maps are never refilled.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.*

import Duck.*

import RuneShift.RuneShift

private[mica] case class RuneStorage460(
  world: World,
  val contents: Long2ObjectMap[Rune] = mkMap(),
  val heap0: Long2IntMap = Long2IntOpenHashMap(),
  val heap1: Long2IntMap = Long2IntOpenHashMap(),
  val heap2: Long2IntMap = Long2IntOpenHashMap(),
  val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
    override type Concrete = RuneStorage460
    // Absent keys read back as EmptyRune, which writeData drops from its palette, so unset keys
    // and empty ones are saved the same way.
    contents.defaultReturnValue(EmptyRune)
    final override given ComponentKey[Concrete] = RuneStorage460.key
    /** Reads the storage from the given view.
     *
     * @param c the view to read from
     */
    override def readData(c: ReadView): Unit = 

      // The "m" flag defaults to true, so all five maps are wiped unless the view stores false;
      // otherwise the entries read merge over the current ones.
      if c.method_71433("m", true) then
        contents.clear()
        heap0.clear()
        heap1.clear()
        heap2.clear()
        heap3.clear()
      val t = c.method_71425("c", -1)
      t match
        // Entries are read only when "c" equals shift; any other value, including the -1 default,
        // leaves the maps unchanged.
        case RuneStorage460.shift =>
          (0L until t)
            .map: i =>
              val k = c.method_71425("k" + i, 0)
              val v = c.method_71424("v" + i, 0)
              val p = c.method_71428("p" + v, emptyRuneKey.toString())
              (i, k, v, p)
            .foreach: (i, k, v, p) =>
              // A null parse result becomes None, so that entry is skipped rather than stored.
              Option(class_2960.method_12829(p)).foreach: p =>
                contents.asScala(k) = byHavingRegistry.method_63535(p)
        case _ => ()
      

    /** Writes the storage to the given view, grouped by rune.
     *
     * @param c the view to write to
     */
    override def writeData(c: WriteView): Unit =
      // Inverts contents into rune-to-keys; keys 5 and 9 holding one rune give a single palette
      // entry listing both keys.
      val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune

      var i = 0
      for (k, v) <- palette
      do
        val ns = registryFor(byHavingRegistry).method_10221(k)
        c.method_71469("460" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())
        val (h, l) = v
          .map: e => 
            unpackLong(e)
          .unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)
        val (p1, p2) = v
          .map: e => 
            (heap0(e), heap1(e)) -> (heap2(e), heap3(e))
          .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
        i += 1

        

private[mica] object RuneStorage460:
    val shift: RuneShift = RuneShift(460)
    given key: ComponentKey[RuneStorage460] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes460"), classOf[RuneStorage460])
