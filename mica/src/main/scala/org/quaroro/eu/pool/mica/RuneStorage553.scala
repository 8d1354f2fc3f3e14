/*
 * Holds a world's map from long keys to runes, plus four parallel long-to-int maps, and moves them
 * to and from read and write views for the component key registered below. Reading may first clear
 * all five maps, then loads entries only when the stored count matches the shift constant. Writing
 * groups keys by rune and stores each group with its split keys and heap values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

/** Rune storage component for shift 553 */
private[mica] case class RuneStorage553(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = Long2IntOpenHashMap(),
  heap1: Long2IntMap = Long2IntOpenHashMap(),
  heap2: Long2IntMap = Long2IntOpenHashMap(),
  heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage553

  // A lookup of an absent key yields EmptyRune rather than null.
  contents.defaultReturnValue(_root_.org.quaroro.eu.pool.mica.EmptyRune)

  override def readData(c: ReadView): Unit =
    // With the "m" flag, all five maps are emptied first; otherwise the loaded entries are added
    // over the current contents.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    val count: Long = c.method_71425("c", -1)
    count match
      case RuneStorage553.shift =>
        (0L until RuneStorage553.shift)
          .map: i =>
            val k: Long = c.method_71425("k" + i, 0)
            val v: Int = c.method_71424("v" + i, 0)
            // The identifier string is found by the stored int v, not by the index i, so keys
            // sharing one v resolve to the same rune.
            val p: String = c.method_71428("p" + v, emptyRuneKey.toString)

            (i, k, v, p)
          .foreach: (i, k, v, p) =>
            val t: class_2960 = class_2960.method_12829(p)
            // A null parse result is skipped, leaving that key unchanged.
            Option(t) `foreach`: r =>
              contents(k) = Rune.byHavingRegistry.method_63535(r)
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // One palette slot per distinct rune, with EmptyRune entries dropped: keys 5 and 9 both
    // holding rune A become A -> [5, 9].
    val palette: Map[Rune, Iterable[java.lang.Long]] = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    palette `foreach` : (k, v) =>
      val ns: class_2960 = registryFor[Rune].method_10221(k)
      c `method_71469` ("553" + i, ns.method_12836())
      c `method_71469` ("p" + i, ns.method_12832())
      val (h, l) = v.map(unpackLong).unzip
      c `method_71473` ("h" + i, h.toArray)
      c `method_71473` ("d" + i, l.toArray)
      // The heap values follow the same key order as the h and d arrays, so position j in every
      // array describes the same key.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c `method_71473` ("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
      c `method_71473` ("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
      c `method_71473` ("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
      c `method_71473` ("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))
      i += 1

  final override lazy given ComponentKey[Concrete] = RuneStorage553.key

private[mica] object RuneStorage553:
  /**
   * The component is registered lazily under the "mica" and "runes553" identifier, and the
   * instance given above returns this key.
   */
  final lazy given key: ComponentKey[RuneStorage553] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes553"), classOf[RuneStorage553])

  val shift: RuneShift.RuneShift = RuneShift(553)
