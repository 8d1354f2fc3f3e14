/*
 * Keeps a world's runes keyed by long position, alongside four long-to-int maps, and saves and
 * loads them as a component. Reading may first clear every map, then fills only the rune map, and
 * only when the stored "c" value equals the companion's shift. Writing groups positions by rune
 * and stores, for each rune, its identifier parts, the unpacked position halves and the four maps'
 * values at those positions.
 */
package org.quaroro.eu.pool.mica

import scala.jdk.CollectionConverters.given
import scala.language.postfixOps

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

private[mica] case class RuneStorage525(
  override val world: World,
  override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  // @formatter:off
  override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
  override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
  // @formatter:on
  override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
) extends AbstractRuneStorage:
  // Lookups of absent positions yield EmptyRune rather than null.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage525

  override def readData(c: ReadView): Unit =
    // The flag defaults to true, so data lacking it replaces the current contents instead of
    // merging into them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    } // if
    (c.method_71425("c", -1): @annotation.switch) match
      // Any other value, including the -1 default when "c" is absent, loads nothing.
      case RuneStorage525.shift =>
        for {
          i <- 0L until RuneStorage525.shift
          k  = c.method_71425(s"k$i", 0)
          v  = c.method_71424(s"v$i", 0)
          // The path key is indexed by the read value v, not by i; a string that fails to parse
          // gives null and that entry is skipped.
          p  = c.method_71428(s"p$v", emptyRuneKey toString)
        } Identifier method_12829 p match
          case null => ()
          case r =>
            contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()

  override def writeData(c: WriteView): Unit =
    // Inverts contents into rune to positions, e.g. {1->A, 2->A, 3->B} gives {A->[1,2], B->[3]};
    // palette index i follows this map's iteration order.
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    locally {
      var i = 0
      for (k, v) <- palette
      do
        val ns = registryFor(byHavingRegistry[Rune]) method_10221 k
        c.method_71469(s"525$i", ns method_12836)
        c.method_71469(s"p$i", ns method_12832)
        val (h, l)     = v.map(x => unpackLong(x)) unzip;
        // The four value lists stay aligned with the h and d arrays, one entry per position.
        val (p1, p2)   = v.map(x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x))) unzip;
        val (x0, x1)   = p1 unzip
        val (x2, x3)   = p2.unzip
        c.method_71473(s"h$i", h toArray);
        c.method_71473(s"d$i", l toArray);
        c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]));
        c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]));
        c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]));
        c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]));
        i += 1
    } // locally

  override final lazy given ComponentKey[Concrete] = RuneStorage525.key
end RuneStorage525

private[mica] object RuneStorage525:
  val shift: RuneShift.RuneShift = RuneShift(525)
  final lazy given key: ComponentKey[RuneStorage525] = ComponentRegistry.getOrCreate(Identifier.method_60655("mica", "runes525"), classOf[RuneStorage525])
