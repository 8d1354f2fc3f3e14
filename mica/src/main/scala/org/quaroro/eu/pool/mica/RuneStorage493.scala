/*
 * Holds a map from long keys to runes, with absent keys reading as the empty rune, plus four
 * long-to-int side maps, as a world component. readData can clear every map, then reads entries
 * only when the stored count matches the shift value. writeData groups keys by rune and writes
 * each group's name, its split keys and their side-map values.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import scala.collection.convert.ImplicitConversions.*
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import scala.language.implicitConversions
import RuneShift.RuneShift
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage493(
  val world: World,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage493
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: ReadView): Unit = {
    // The flag defaults to true, so data without it replaces all maps; when false, entries read
    // here are merged into the current contents.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    val count = c.method_71425("c", -1L)
    // Only a count of exactly 493 is matched; any other value, including the -1 default, is
    // ignored.
    count match {
      case RuneStorage493.shift =>
        (0L until RuneStorage493.shift)
          .map { i =>
            val k = c.method_71425(s"k$i", 0L)
            val v = c.method_71424(s"v$i", 0)
            // The name is looked up by the value index v, not by i, so several keys can share one
            // name; a missing name falls back to emptyRuneKey's text.
            val p = c.method_71428(s"p$v", emptyRuneKey.toString)
            (i, k, v, p)
          }
          .foreach { case (i, k, v, p) =>
            Identifier.method_12829(
              p
            ) match {
              // An unparsable name leaves that key unchanged.
              case null =>
              case r =>
                contents.update(
                  k,
                  byHavingRegistry[Rune].method_63535(
                    r
                  )
                );
            }
          }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} becomes {A->[1,2], B->[3]},
    // dropping any EmptyRune group.
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune
    // Groups are numbered in the order the grouped map yields them.
    var i = 0
    palette.foreach { case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(
        s"493$i",
        ns.method_12836()
      )
      c.method_71469(
        s"p$i",
        ns.method_12832()
      )
      // Each key is split by unpackLong into two parallel arrays, so position n in h and d
      // together rebuilds one key.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      // The four side-map values per key are unzipped into arrays aligned with h and d, and null
      // results are written as 0.
      val (p1, p2) = v.map { x =>
        ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
      }.unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(
        s"x${i}0",
        x0.toArray.map(_ match {
          case null => 0
          case ig   => ig.intValue
        })
      )
      c.method_71473(
        s"x${i}1",
        x1.toArray.map(_ match {
          case null => 0
          case ig   => ig.intValue
        })
      )
      c.method_71473(
        s"x${i}2",
        x2.toArray.map(_ match {
          case null => 0
          case ig   => ig.intValue
        })
      )
      c.method_71473(
        s"x${i}3",
        x3.toArray.map(_ match {
          case null => 0
          case ig   => ig.intValue
        })
      )
      i = i + 1
    }
  }
  override final given ComponentKey[Concrete] = RuneStorage493.key

private[mica] object RuneStorage493:
  val shift: RuneShift = RuneShift(493)

  /**
   * Gets or creates the component key named mica:runes493 for this class.
   */
  final given key: ComponentKey[RuneStorage493] =
    ComponentRegistry.getOrCreate(
      Identifier.method_60655("mica", "runes493"),
      classOf[RuneStorage493]
    )
