/*
 * Holds runes keyed by long positions in a world, alongside four int maps per position, and saves
 * and loads them as a component through read and write views. writeData groups positions by rune
 * into numbered slots and writes each rune's id with per-position arrays. readData may first clear
 * all five maps, then loads entries only when the stored "c" value matches the shift.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage51(
  world:    World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0:    Long2IntMap = Long2IntOpenHashMap(),
  heap1:    Long2IntMap = Long2IntOpenHashMap(),
  heap2:    Long2IntMap = Long2IntOpenHashMap(),
  heap3:    Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  override type Concrete = RuneStorage51

  // Lookups of absent positions return EmptyRune, which writeData leaves out of the slots.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // Clearing happens unless the view stores "m" as false, in which case loaded entries are added
    // to the existing state.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    // A missing "c" reads as -1, which fails the match, so nothing is loaded.
    c.method_71425("c", -1L) match {
      case RuneStorage51.shift =>
        0L.until(RuneStorage51.shift)
          .map(i => {
            val k = c.method_71425("k" + i, 0L)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          })
          .foreach((_, k, v, p) =>
            Option(class_2960.method_12829(p))
              .foreach(p => contents(k) = byHavingRegistry[Rune].method_63535(p))
          )
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // positions grouped by rune; each rune gets one numbered slot
    val palette = contents
      .groupMap(_(1))(_(0)) - EmptyRune

    // Slots are numbered 0, 1, 2 in palette iteration order.
    var i = 0
    palette
      .foreach((k, v) => {
         val ns = registryFor(byHavingRegistry[Rune])
           .method_10221(k)
         c.method_71469("51" + i, ns.method_12836)
         c.method_71469("p" + i, ns.method_12832)

         val (h, l) = v.map(unpackLong(_)).unzip
         c.method_71473("h" + i, h.toArray)
         c.method_71473("d" + i, l.toArray)
         // The four heap values of each position become four arrays, index-aligned with h and d.
         val (x0, x1) = v
           .map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))))
           .unzip
         val (a0, a1) = x0.unzip
         val (a2, a3) = x1.unzip

         c.method_71473("x" + i + "0", a0.toArray.map(_.asInstanceOf[Int]))
         c.method_71473("x" + i + "1", a1.toArray.map(_.asInstanceOf[Int]))
         c.method_71473("x" + i + "2", a2.toArray.map(_.asInstanceOf[Int]))
         c.method_71473("x" + i + "3", a3.toArray.map(_.asInstanceOf[Int]))

         i += 1
       }
      )
  }
  override final lazy given ComponentKey[Concrete] = RuneStorage51.key
}

private[mica] object RuneStorage51 {
  val shift: RuneShift.RuneShift = 51

  /**
   * Registers the component under the mica:runes51 id.
   */
  final lazy given key: ComponentKey[RuneStorage51] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes51"),
    classOf[RuneStorage51],
  )

}
