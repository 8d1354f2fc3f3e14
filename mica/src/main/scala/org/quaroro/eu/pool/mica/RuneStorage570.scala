/*
 * Stores, per world, a map from packed long keys to runes, plus four int maps keyed the same way,
 * as a component registered under the mica:runes570 id. readData may first wipe all five maps,
 * then reads 570 indexed entries only when the stored "c" value equals the shift. writeData groups
 * keys by rune, drops EmptyRune, and writes each rune's name, its keys split by unpackLong and
 * their four heap values as arrays.
 */
package org.quaroro.eu.pool.mica

import java.io.Serializable
import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.class_1937 as World

import it.unimi.dsi.fastutil.longs.{ Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap }
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368 as ReadView
import net.minecraft.class_11372 as WriteView

import RuneShift.RuneShift

private[mica] object RuneStorage570 {

  val shift: RuneShift = 570

  /**
   * getOrCreate returns the key for this id and class, and the instance-level given below returns
   * this same key.
   */
  given key: ComponentKey[RuneStorage570] =
    ComponentRegistry.getOrCreate(ResourceLocation.method_60655("mica", "runes570"), classOf[RuneStorage570])

}

private[mica] case class RuneStorage570(override val world: World,
                                        override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap())
    extends AbstractRuneStorage with Serializable {

  override type Concrete = RuneStorage570

  // Lookups of absent keys return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {

    // The "m" flag defaults to true, so a view without it also clears all five maps before
    // reading.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing "c" yields -1, which never equals 570, so only the optional clear happens.
    c.method_71425("c", /* fallback: */ -1.toLong) match {
      case RuneStorage570.shift =>
        for {
          (_, k, v, p) <- (0L until RuneStorage570.shift).map { i =>
            val k = c.method_71425("k" + i, /* fallback: */ 0.toLong)
            val v = c.method_71424("v" + i, /* fallback: */ 0)
            val p = c.method_71428("p" + v, /* fallback: */ emptyRuneKey.toString)
            (i, k, v, p)
          }

          t = ResourceLocation.method_12829(p)

          // Option skips the entry when method_12829 returns null for the name.
          r <- Option(t)
        } contents.update(k, Rune.byHavingRegistry.method_63535(r))
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {

    // Each rune maps to all keys holding it, and removing EmptyRune keeps it out of the output.
    val palette: Map[Rune, collection.mutable.Iterable[java.lang.Long]] = contents
      .groupMap(_._2)(_._1) - EmptyRune

    // The suffix i ties each rune's name, key and heap arrays together.
    var i = 0; palette.foreach { case (k, v) =>
      val ns = Rune.byHavingRegistry.registryFor.method_10221(k)

      c.method_71469("570" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) = v
        .map(e => ((heap0(e), heap1(e)), (heap2(e), heap3(e))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing values unbox to 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

      i = i + 1
    }
  }

  final override given ComponentKey[Concrete] = RuneStorage570.key
}
