/*
 * Holds a map from long keys to runes plus four long-to-int maps, and moves them to and from a
 * ReadView or WriteView. readData can clear every map first, then loads entries only when the
 * stored "c" value equals shift. writeData groups keys by rune, skips EmptyRune, and writes each
 * group's name, split keys and heap values as parallel arrays.
 */
package org.quaroro.eu.pool.mica

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*

private[mica] case class RuneStorage231(
    override val world: World,
    override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
    override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
    override val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage231
  // Lookups of absent keys return EmptyRune instead of null, which is why writeData drops that
  // group.
  contents.defaultReturnValue(EmptyRune)

  override given ComponentKey[Concrete] = RuneStorage231.key

  override def readData(c: ReadView): Unit =
    val e = c.method_71433("m", true)
    // When the flag reads true, all five maps are emptied, so loaded entries replace the old
    // state; otherwise they merge into it.
    if e then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    val version: Long = c.method_71425("c", -1)
    // Any other value, including the default -1, loads nothing.
    version match
      case RuneStorage231.shift =>
        val data = for {
          i <- 0L until RuneStorage231.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          // The path string is keyed by v, not i, and falls back to emptyRuneKey's string.
          p = c.method_71428("p" + v, emptyRuneKey.toString)
        } yield (i, k, v, p)
        data.foreach { (_, key, _, p) =>
          // Option skips entries whose string parses to null.
          Option(class_2960.method_12829(p)).foreach { r =>
            contents(key) = byHavingRegistry.method_63535(r)
          }
        }
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Keys 5 and 9 both holding rune A give A -> (5, 9).
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry).method_10221(k)
      c.method_71469("" + RuneStorage231.shift + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // Heap values are gathered in key order, so every array lines up by position.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // missing heap entries are written as 0
      c.method_71473("x" + i + "0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }

private[mica] object RuneStorage231:
  val shift = RuneShift(231)
  given key: ComponentKey[RuneStorage231] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes231"), classOf[RuneStorage231])
