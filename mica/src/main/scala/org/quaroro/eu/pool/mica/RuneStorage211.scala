/*
 * Keeps, for one world, a map from long keys to Runes plus four long-to-int side maps, and moves
 * them to and from the component's read and write views. readData may first clear all five maps.
 * It then reads entries only when the value under "c" equals shift (211), and resolves each parsed
 * identifier through the Rune registry. writeData groups keys by Rune into a palette and writes,
 * for each palette index, the rune's id parts, the unpacked keys and the four side-map values as
 * parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.jdk.CollectionConverters.{ListHasAsScala as _, *}

/** Storage for Runes */
private[mica] case class RuneStorage211
(
  val world:    World,
  val contents: longs.Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0:    longs.Long2IntMap = new longs.Long2IntOpenHashMap,
  val heap1:    longs.Long2IntMap = new longs.Long2IntOpenHashMap,
  val heap2:    longs.Long2IntMap = new longs.Long2IntOpenHashMap,
  val heap3:    longs.Long2IntMap = new longs.Long2IntOpenHashMap,
) extends AbstractRuneStorage {
  // Lookups of absent keys yield EmptyRune, so unset entries read as empty and are dropped from
  // the palette in writeData.
  this.contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage211

  override def readData(c: net.minecraft.storage.ReadView): scala.Unit = {
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    val count = c.method_71425("c", -1)

    count match {
      case RuneStorage211.shift =>
        (0L until RuneStorage211.shift).map(i => {
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }).foreach((_, k, v, p) => {
          val t = Identifier.method_12829(p)

          // Option skips entries whose parsed identifier is null, leaving contents unchanged for
          // that key.
          Option(t).foreach(t => {
            contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
          })
        })
      case _ =>
    }
  }

  override def writeData(c: net.minecraft.storage.WriteView): scala.Unit = {
    // Inverts contents so each Rune maps to every key holding it, e.g. {1->A, 2->A, 3->B} gives
    // A->[1,2], B->[3].
    val palette = contents.asScala.groupMap((k, v) => v)((k, v) => k) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(using byHavingRegistry[Rune]).method_10221(k)

      c.method_71469("211" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Values follow the order of v, so index j of each x array matches index j of the h and d
      // arrays.
      val (p1, p2) = v.map(k => ((heap0(k), heap1(k)), (heap2(k), heap3(k)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(k => if (k == null) 0 else k.toInt))
      c.method_71473("x" + i + "1", x1.toArray.map(k => if (k == null) 0 else k.toInt))
      c.method_71473("x" + i + "2", x2.toArray.map(k => if (k == null) 0 else k.toInt))
      c.method_71473("x" + i + "3", x3.toArray.map(k => if (k == null) 0 else k.toInt))
      i += 1
    }
  }

  override final given ComponentKey[Concrete] = RuneStorage211.key
}

private[mica] object RuneStorage211 {
  import RuneShift.RuneShift

  /**
   * readData reads entries only when the stored count equals this value, and then reads this many
   * entries.
   */
  val shift: RuneShift = 211

  final given key: ComponentKey[RuneStorage211] = ComponentRegistry.getOrCreate(Identifier.of("mica", "runes211"), classOf[RuneStorage211])
}
