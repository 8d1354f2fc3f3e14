/*
 * Keeps a world's map from long keys to Rune values, plus four long-to-int side tables, as a
 * component that is saved and loaded. readData may clear every map, then loads entries only when
 * the stored count equals the shift constant. writeData groups keys by Rune and writes parallel
 * arrays for each Rune.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.given

import it.unimi.dsi.fastutil.longs.*

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import net.minecraft.class_1937
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_2960

private[mica] case class RuneStorage566(
  val world: class_1937,
  val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  import AAA_Macros.{*, given}

  override type Concrete = RuneStorage566

  final override lazy given ComponentKey[Concrete] = RuneStorage566.key

  // Absent keys read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override def readData(c: class_11368): Unit =
    // The flag defaults to true, so data without "m" also starts from empty maps; with "m" false,
    // loaded entries are added over existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    // A missing count reads as -1 and matches no case, so nothing is loaded.
    val count = c.method_71425("c", -1L)
    count match
      case RuneStorage566.shift =>
        for
          i <- (0L until RuneStorage566.shift)
          k = c.method_71425(s"k$i", 0L)
          v = c.method_71424(s"v$i", 0)
          // `class_2960.method_12829` returns `null` instead of throwing when the string
          // isn't a valid namespace/path pair, hence the guard below.
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
        do
          Option(class_2960.method_12829(p)).foreach: r =>
            contents(k) = byHavingRegistry[Rune].method_63535(r)
      case _ => ()

  override def writeData(c: class_11372): Unit =
    val palette =
      // Inverts contents, e.g. {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]}, so each Rune's id is
      // written once; EmptyRune keys are not saved.
      contents
        .groupMap(_._2)(_._1)
        .-(EmptyRune)
    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469(s"566$i", ns.method_12836())
      c.method_71469(s"p$i", ns.method_12832())
      // Each key's two unpacked parts go to h$i and d$i in the same order.
      val (h, l) = v.map(x => unpackLong(x)).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)
      val (p1, p2) = v
        .map: x =>
          ((heap0(x), heap1(x)), (heap2(x), heap3(x)))
        .unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      // absent entries come back as null and are stored as 0
      c.method_71473(s"x${i}0", x0.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}1", x1.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}2", x2.toArray.map(x => if x == null then 0 else x.intValue))
      c.method_71473(s"x${i}3", x3.toArray.map(x => if x == null then 0 else x.intValue))
      i += 1
    }
  end writeData
end RuneStorage566

private[mica] object RuneStorage566:
  import AAA_Macros.{*, given}
  import RuneShift.RuneShift

  val shift: RuneShift = 566

  /**
   * The class's given key delegates to this "mica:runes566" registration.
   */
  final lazy given key: ComponentKey[RuneStorage566] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes566"), classOf[RuneStorage566])
