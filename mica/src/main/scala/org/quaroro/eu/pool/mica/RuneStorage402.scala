/*
 * Keeps a rune for each long key plus four int maps (heap0 to heap3) keyed the same way, and
 * registers itself as the "mica:runes402" component. readData optionally clears everything and
 * then fills only contents from indexed entries. writeData groups keys by rune and writes each
 * group as a set of parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.*
import net.minecraft.*
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage402(
    override val world: class_1937,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap,
    override val heap1: Long2IntMap = new Long2IntOpenHashMap,
    override val heap2: Long2IntMap = new Long2IntOpenHashMap,
    override val heap3: Long2IntMap = new Long2IntOpenHashMap,
) extends AbstractRuneStorage:
  // Absent keys look up as EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage402
  override def readData(c: class_11368): Unit =
    import c.*
    // The flag defaults to true, so a missing "m" also wipes all five maps and the read replaces
    // rather than merges.
    if method_71433("m", true) then
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    // Entries load only when "c" equals shift; any other value, including the -1 default, loads
    // nothing.
    method_71425("c", -1L) match
      case RuneStorage402.shift =>
        val reader = for i <- 0L until RuneStorage402.shift yield {
          val k = method_71425("k" + i, 0L)
          val v = method_71424("v" + i, 0)
          // v selects which "p" string names the rune, so several keys can share one entry.
          val p = method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }
        reader.foreach { (_, k, _, p) =>
          // Option skips a string that parses to null, leaving that key unchanged.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents.update(k, summon[class_2385[Rune]].method_63535(r))
          }
        }
      case _ => ()
  override def writeData(c: class_11372): Unit =
    import c.*
    // Inverts contents into rune to list of keys and drops EmptyRune, so empty runes are never
    // written.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (k, v) <- palette do
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("402" + i, ns.method_12836)
      c.method_71469("p" + i, ns.method_12832)
      // unpackLong splits each key into two ints, stored in the parallel arrays "h" and "d".
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values follow the same key order, so index j in the h, d and x arrays always
      // describes one key.
      val (p1, p2) = v
        .map(x => ((this.heap0(x), this.heap1(x)), (this.heap2(x), this.heap3(x))))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries unbox to 0
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      // Each rune group gets the next index, in the order the grouped map iterates.
      i += 1

  override given ComponentKey[Concrete] = RuneStorage402.key
end RuneStorage402
private[mica] object RuneStorage402:
  val shift: RuneShift.RuneShift = RuneShift(402)
  given key: ComponentKey[RuneStorage402] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes402"), classOf[RuneStorage402])
