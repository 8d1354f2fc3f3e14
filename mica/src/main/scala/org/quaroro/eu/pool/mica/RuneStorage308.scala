/*
 * Keeps a per-world component that maps packed long positions to runes, plus four int maps keyed
 * by the same positions, and moves it to and from save views. Writing groups positions by rune and
 * stores, per rune, its identifier, the unpacked positions and the four heap values as parallel
 * arrays. Reading may first clear every map, then fills contents only when the stored "c" marker
 * equals the shift 308.
 */
package org.quaroro.eu.pool.mica

import _root_.scala.collection.convert.ImplicitConversions._

import it.unimi.dsi.fastutil.longs._
import net.minecraft.registry.MutableRegistry
import net.minecraft.storage._
import net.minecraft.util.Identifier
import net.minecraft.world._
import org.ladysnake.cca.api.v3.component._

import Duck._
import RuneShift.RuneShift

private[mica] object RuneStorage308 {
  val shift: RuneShift = 308
  /**
   * Lazy, so the component key is fetched from the registry only on first use.
   */
  final lazy given key: ComponentKey[RuneStorage308] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes308"), classOf[RuneStorage308])
}

private[mica] case class RuneStorage308(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = mkMap(),
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Absent positions read back as EmptyRune rather than null, and writeData drops that rune from
  // its output.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so all maps are cleared unless the view stores false, in which
    // case the entries read here are added to the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // only data saved under this storage's shift is accepted
    (c.method_71425("c", -1): @annotation.switch) match
      case RuneStorage308.shift =>
        // Always runs 308 times; a missing "k" or "v" reads as 0, a missing name falls back to the
        // empty rune's key, and a name that does not parse gives null, which the Option skips.
        for
          (i, k, v, p) <- (0L until RuneStorage308.shift).map(i => {
            val k = c.method_71425("k" + i, 0)
            val v = c.method_71424("v" + i, 0)
            val p = c.method_71428("p" + v, emptyRuneKey.toString)
            (i, k, v, p)
          })
          r <- Option(Identifier.method_12829(p))
        do contents.update(k, summon[MutableRegistry[Rune]].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]};
    // index i then follows this map's iteration order.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    // one entry per rune: its id, the unpacked positions and the four heap values
    for
      (k, v) <- palette
    do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("308" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // The arrays h, d and x0 to x3 are parallel: element j of each belongs to the same position.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  override type Concrete = RuneStorage308
  /**
   * Ties the generic component key to the one created in the companion object.
   */
  final override lazy given ComponentKey[Concrete] = RuneStorage308.key
