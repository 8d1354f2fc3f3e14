/*
 * A world component holding a map from long keys to Rune plus four long-to-int maps, saved and
 * loaded through Minecraft read and write views. readData may clear all five maps first, then
 * loads entries only when the "c" value matches shift. writeData groups keys by rune, drops the
 * EmptyRune group, and writes one numbered record per remaining rune. Each record holds the rune's
 * identifier parts, the split keys and the four heap values for each key.
 */
package org.quaroro.eu.pool.mica

import RuneShift.RuneShift

import scala.jdk.CollectionConverters.*
import it.unimi.dsi.fastutil.longs.*
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage16(override val world: World,
                                       override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                       val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                       val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                       val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                       val heap3: Long2IntMap = new Long2IntOpenHashMap())
  extends AbstractRuneStorage {

  // Missing keys now read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage16

  override def readData(c: ReadView): Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // With the default of -1 or any value other than 16, nothing is loaded.
    c.method_71425("c", -1) match {
      case RuneStorage16.shift =>
        for {
          i <- 0L until RuneStorage16.shift
          k = c.method_71425("k" + i, 0)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } {
          // A null parse result becomes None, so that entry is skipped.
          Option.apply(Identifier.method_12829(p)).foreach {
            r =>
              val rune: Rune = summon[Registry[Rune]].method_63535(r)
              contents.asScala.update(k, rune)
          }
        }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Keys 1 and 2 on rune A and key 3 on rune B give A→[1,2] and B→[3]. Here i counts groups in
    // iteration order.
    val it = contents.asScala.groupMap(x => x._2)(x => x._1) - EmptyRune
    var i = 0
    for ((k, v) <- it) {
      val ns: Identifier = registryFor[Rune].method_10221(k)
      c.method_71469("16" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      // The four x arrays follow v's order, so they line up with h and d.
      val (p1, p2) = v.map(x => {
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x != null) x.intValue() else 0))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x != null) x.intValue() else 0))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x != null) x.intValue() else 0))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x != null) x.intValue() else 0))
      i += 1
    }
  }

  final override given given_ComponentKey_Concrete: ComponentKey[Concrete] = RuneStorage16.key

}

private[mica] object RuneStorage16 {

  /**
   * Serves both as the expected "c" value and as the number of indexed entries read.
   */
  val shift: RuneShift = 16

  final given key: ComponentKey[RuneStorage16] = ComponentRegistry
    .getOrCreate(Identifier.method_60655("mica", "runes16"),
      classOf[RuneStorage16])

}
