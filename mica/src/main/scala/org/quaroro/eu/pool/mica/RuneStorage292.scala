/*
 * Per-world component holding a map from long keys to runes plus four long-to-int maps, saved and
 * loaded as keyed values. readData can clear all five maps first, then reads entries only when the
 * stored count equals the shift of 292. writeData groups keys by rune into a palette, skips the
 * empty rune, and writes each rune's id, its keys split by unpackLong, and the four map values for
 * each key.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import RuneShift.given
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

private[mica] object RuneStorage292 {
  import RuneShift.RuneShift

  val shift: RuneShift = 292

  given key: ComponentKey[RuneStorage292] = ComponentRegistry.getOrCreate(
    net.minecraft.class_2960.method_60655("mica", "runes292"),
    classOf[RuneStorage292]
  )
}

private[mica] case class RuneStorage292(
  world: class_1937,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {
  // Absent keys read back as EmptyRune, which is why writeData can drop that rune from its
  // palette.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage292

  override final given ComponentKey[Concrete] = RuneStorage292.key

  override def readData(c: class_11368): Unit = {
    // When "m" is false (it defaults to true), loaded entries merge into the existing maps instead
    // of replacing them.
    if (c.method_71433("m", true)) { contents.clear(); heap0.clear(); heap1.clear(); heap2.clear(); heap3.clear(); }

    c.method_71425("c", -1) match {

      case RuneStorage292.shift =>
        {(for (i <- 0L until RuneStorage292.shift) yield {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          // The id string is looked up by the value v, not by i, so entries with the same v share
          // one id.
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i,k,v,p)
        }).foreach{case (i,k,v,p) =>
          val t = class_2960.method_12829(p)
          // A null parse result is skipped, and that key stays unset.
          Option(t) foreach {r => contents(k) = byHavingRegistry[Rune].method_63535(r)}
        }}
      case _ =>
    }
  }

  override def writeData(c: class_11372): Unit = {
    // Keys 5 and 9 that both hold rune A become A -> [5, 9].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    {var i = 0; for (t <- palette) t match {case (k,v) =>
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("292" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = (for {
        x <- v
      } yield unpackLong(x)).unzip

      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // TODO arbitrary heap count
      val (p1, p2) = (for {
        x <- v
      } yield ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip

      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip

      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))

      // Gives each palette entry its own key suffix.
      i+=1
    }}
  }
}
