/*
 * Keeps a per-world component that maps long keys to runes, alongside four long-to-int side tables
 * filled in elsewhere. readData may wipe all five maps, then refills runes only when the stored
 * count is exactly shift. writeData groups keys by rune and writes, per rune, its registry id, the
 * split keys and the four table values in parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.jdk.CollectionConverters.*

//noinspection UnstableApiUsage
private[mica] case class RuneStorage395(world: class_1937,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        val heap3: Long2IntMap = new Long2IntOpenHashMap()) 
  extends AbstractRuneStorage {
  
  // Missing keys read back as EmptyRune rather than null, matching the EmptyRune group that
  // writeData drops.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage395

  override def readData(c: class_11368): Unit = {
    // The flag defaults to true, so input without it also clears every map.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    
    // The -1 default matches no case, so absent data loads nothing.
    val count = c.method_71425("c", -1)
    
    //noinspection MagicNumber
    count match
      case RuneStorage395.shift =>
        (0L until RuneStorage395.shift)
          .map(i => {
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            // The id key is suffixed by v, not by the loop index i.
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          })
          .foreach((_, k, v, p) => {
            val t = class_2960.method_12829(p)
            // The parse result is wrapped in Option so an unparseable id skips that entry.
            Option(t).foreach(r =>
              contents.asScala(k) = byHavingRegistry[Rune].method_63535(r)
            )
          })
      case _ => ()
  }

  override def writeData(c: class_11372): Unit = {
    // Example: {1→A, 2→A, 3→B} becomes A→[1,2] and B→[3].
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      
      c.method_71469("395" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      // Each key is split by unpackLong into two halves stored in parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      
      val (p1, p2) = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))).unzip
      val (x0, x1) = p1.unzip 
      val (x2, x3) = p2.unzip 
      
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // The counter gives every array for one rune the same suffix.
      i += 1
    }
  }

  final override lazy given ComponentKey[Concrete] = RuneStorage395.key
}

private[mica] object RuneStorage395 {
  //noinspection MagicNumber
  val shift: RuneShift.RuneShift = 395
  
  final lazy given key: ComponentKey[RuneStorage395] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes395"),
    classOf[RuneStorage395],
  )
}
