/*
 * Holds a world's runes keyed by packed longs, plus four int side tables on the same keys, and
 * saves and loads them. Loading clears all maps unless flag "m" is false, then resolves up to 76
 * stored key/index entries through the rune registry. Saving groups keys by rune, skips EmptyRune,
 * and writes each rune's namespace, path, split keys and side-table columns in one shared key
 * order.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.{class_11368, class_11372, class_1937, class_2960}
import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import scala.jdk.CollectionConverters.*
import Duck.*

private[mica] case class RuneStorage76(
    override val world: class_1937,
    val contents: Long2ObjectMap[Rune] = mkMap(),
    val heap0: Long2IntMap = Long2IntOpenHashMap(),
    val heap1: Long2IntMap = Long2IntOpenHashMap(),
    val heap2: Long2IntMap = Long2IntOpenHashMap(),
    val heap3: Long2IntMap = Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  import RuneStorage76.given
  override type Concrete = RuneStorage76
  final override given ComponentKey[Concrete] = RuneStorage76.key
  // Missing keys read as EmptyRune rather than null; writeData leaves that rune out of its
  // palette.
  contents.defaultReturnValue(EmptyRune)
  override def readData(c: class_11368): Unit = {
    // "m" defaults to true, so data without the flag replaces current contents, while false merges
    // into them.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // Only a stored count of exactly 76 is handled; any other value, including the -1 default when
    // "c" is missing, reads nothing.
    c.method_71425("c", -1L) match {
      case RuneStorage76.shift =>
        (for
          i <- (0L until RuneStorage76.shift)
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p${v}", emptyRuneKey.toString())
        yield (i, k, v, p)).foreach { (i, k, v, p) =>
          val t = class_2960.method_12829(p)
          // Option drops a null parse result, so an unreadable path skips that key.
          Option(t).foreach(r => contents.asScala.update(k, Rune.registry.method_63535(r)))
        }
      case _ => ()
    }

  }
  override def writeData(c: class_11372): Unit = {

    // E.g. keys 5 and 9 on rune A and 7 on EmptyRune give palette {A -> [5, 9]}, so A gets i = 0.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    palette.zipWithIndex.foreach {
      case ((k, v), i) => {

        val ns = Rune.registry.method_10221(k)
        c.method_71469(s"76${i}", ns.method_12836())
        c.method_71469(s"p${i}", ns.method_12832())
        // Position j in h, d and every x column refers to the same key, because all are built from
        // v in one order.
        val (h, l) = v.map(unpackLong(_)).unzip

        c.method_71473(s"h${i}", h.toArray)
        c.method_71473(s"d${i}", l.toArray)

        val (p1, p2) =
          v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
        c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      }
    }

  }
private[mica] object RuneStorage76:
  val shift: RuneShift.RuneShift = RuneShift(76)
  given key: ComponentKey[RuneStorage76] = ComponentRegistry.getOrCreate(
    class_2960.method_60655("mica", "runes76"),
    classOf[RuneStorage76]
  )
