/*
 * Stores a map from long positions to Rune values, plus four int maps keyed by the same positions,
 * and exposes it as a component under the companion's key. readData can first clear all five maps,
 * then loads entries only when the stored "c" value equals the companion's shift. writeData groups
 * positions by rune into a palette and writes, for each palette index, the rune's id parts, the
 * unpacked positions and their four heap values.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage317(world: World,
                                        contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {
  
  // Looking up a position that is absent yields EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage317
  
  override def readData(c: ReadView): Unit = {
    // When "m" is missing or true, every map is emptied before loading; when it is false, loaded
    // entries are merged into the current contents.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    (c.method_71425("c", -1): @unchecked) match {
      // Any other "c" value, including the -1 default, loads nothing.
      case RuneStorage317.shift =>
        val e =
          for (i <- 0L until RuneStorage317.shift) yield {
            val k = c.method_71425(s"k$i", 0L)
            // Entry i names its rune only indirectly: v$i selects which p string is read, so
            // several entries can share one.
            val m = c.method_71424(s"v$i", 0)
            val p = c.method_71428(s"p$m", emptyRuneKey.toString)
            (i, k, m, p)
          }
        for ((_, k, m, p) <- e) {
          val t = class_2960.method_12829(p)
          // If class_2960.method_12829 returns null, Option skips that key and leaves it unset.
          Option(t).foreach { r => contents(k) = byHavingRegistry[Rune].method_63535(r) }
        }
      case _ =>
    }
  }
  
  override def writeData(c: WriteView): Unit = {
    val palette: Map[Rune, scala.collection.mutable.Iterable[java.lang.Long]] =
      // Positions that hold EmptyRune are dropped from the palette, so they are never written.
      contents.groupMap(_._2)(_._1) - EmptyRune
    palette.zipWithIndex
      .foreach {
        case ((k, v), i) =>
          val ns = byHavingRegistry[Rune].registryFor.method_10221(k)
          c.method_71469(s"317$i", ns.method_12836())
          c.method_71469(s"p$i", ns.method_12832())
          // The h, d and four x arrays run in parallel: index j in each of them describes the same
          // position of v.
          val (h, l) = v.map(unpackLong(_)).unzip
          c.method_71473(s"h$i", h.toArray)
          c.method_71473(s"d$i", l.toArray)
          val (p1, p2) = v.map(p => ((heap0(p), heap1(p)), (heap2(p), heap3(p)))).unzip
          val (x0, x1) = p1.unzip
          val (x2, x3) = p2.unzip
          // positions missing from a heap come back as null and are written as 0
          c.method_71473(s"x$i" + "0", x0.toArray.map(x => if (x == null) 0 else x))
          c.method_71473(s"x$i" + "1", x1.toArray.map(x => if (x == null) 0 else x))
          c.method_71473(s"x$i" + "2", x2.toArray.map(x => if (x == null) 0 else x))
          c.method_71473(s"x$i" + "3", x3.toArray.map(x => if (x == null) 0 else x))
      }
  }
  
  final override lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage317.key
}

private[mica] object RuneStorage317 {
  val shift: RuneShift.RuneShift = RuneShift(317)
  
  final given key: ComponentKey[RuneStorage317] = ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes317"),
                                                                                 classOf[RuneStorage317])
}
