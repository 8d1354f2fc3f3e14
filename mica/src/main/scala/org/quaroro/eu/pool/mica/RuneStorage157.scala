/*
 * Persists a per-world map from long keys to runes, plus four long-to-int side maps, as a Cardinal
 * Components component registered under "mica:runes157". readData can clear all five maps, then
 * loads entries only when the stored "c" equals 157. writeData groups keys by rune and writes one
 * indexed block of arrays per distinct rune.
 */
package org.quaroro.eu.pool.mica
import scala.jdk.CollectionConverters._
import net.minecraft.world.World
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import Duck.{*, given}
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.{Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.util.Identifier
private[mica] object RuneStorage157 {

  val shift: RuneShift = 157

  final lazy given key: ComponentKey[RuneStorage157] = ComponentRegistry
    .getOrCreate(
      Identifier.method_60655("mica", "runes157"),
      classOf[RuneStorage157]
    )

}

private[mica] case class RuneStorage157(
    world: World,
    contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    heap0: Long2IntMap = Long2IntOpenHashMap(),
    heap1: Long2IntMap = Long2IntOpenHashMap(),
    heap2: Long2IntMap = Long2IntOpenHashMap(),
    heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage157

  // Lookups of absent keys in contents yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // A true "m" flag (default passed as true) empties all five maps first, so the read replaces
    // rather than merges.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val storedShift = c.method_71425("c", -1L)
    // Only a stored "c" of 157 is handled; any other value, including -1 when absent, reads
    // nothing.
    storedShift match {
      case RuneStorage157.shift => {
        // Each index i reads key "k"+i and slot "v"+i, then the path "p"+v; e.g. i=3 with v=2
        // reads "k3", "v3", "p2".
        val locs = for (i <- 0L.until(RuneStorage157.shift)) yield {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString())
          (i, k, v, p)
        }
        for ((i, k, v, p) <- locs) {
          for {
            // Option drops a null parse result, leaving that key unset.
            t <- Option(Identifier.method_12829(p))
          } do {
            contents.asScala(k) = byHavingRegistry[Rune].method_63535(t)
          }
        }
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents: a rune at keys 5 and 9 becomes rune -> (5, 9); EmptyRune gets no block.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    palette.zipWithIndex.foreach { case ((k, v), i) =>
      val ns = registryFor(byHavingRegistry[Rune])
        .method_10221(k)
      c.method_71469("157" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      // Both unpacked halves and the heap arrays follow v's order, so index j in every array
      // describes the same key.
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      val (x0, x1) = v.map(c => (heap0(c), heap1(c))).unzip
      val (x2, x3) = v.map(c => (heap2(c), heap3(c))).unzip
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
    }
  }
  /**
   * Exposes the companion's registered key for this class.
   */
  final override lazy given ComponentKey[Concrete] = RuneStorage157.key
