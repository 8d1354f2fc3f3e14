/*
 * Keeps a per-world map from long keys to runes, plus four long-to-int side tables, and moves them
 * to and from a saved view. readData may first clear every map; then, only when the stored count
 * matches this storage's shift, it reads that many entries and resolves each one to a registered
 * rune. writeData groups keys by rune into a palette and writes, for each palette entry, the
 * rune's namespace and path, the keys split by unpackLong, and the four side-table values for each
 * key. The companion holds the shift and the component key.
 */
package org.quaroro.eu.pool.mica

import scala.annotation.nowarn

import scala.jdk.CollectionConverters.given

import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

import net.minecraft.class_2960
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.world.World

import Duck.mkMap

import AAA_Macros.byHavingRegistry
import AAA_Macros.registryFor

@nowarn("msg=unused implicit parameter")
private[mica] case class RuneStorage145(world: World,
                                        contents: Long2ObjectMap[Rune] = mkMap(),
                                        heap0: Long2IntMap = new Long2IntOpenHashMap,
                                        heap1: Long2IntMap = new Long2IntOpenHashMap,
                                        heap2: Long2IntMap = new Long2IntOpenHashMap,
                                        heap3: Long2IntMap = new Long2IntOpenHashMap) extends AbstractRuneStorage {
  // Lookups of absent keys in the fastutil map return EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage145

  final override given org.ladysnake.cca.api.v3.component.ComponentKey[Concrete] = RuneStorage145.key

  override def readData(c: ReadView): Unit = {
    // When the flag "m" is absent it defaults to true, so loading replaces the current contents
    // rather than merging into them.
    if (c.method_71433("m", true)) {
      contents.clear
      heap0.clear
      heap1.clear
      heap2.clear
      heap3.clear
    }
    // Any stored count other than this storage's shift is ignored
    val count = c.method_71425("c", -1)
    count match {
      case _: RuneStorage145.shift.type =>
        for {
          i <- 0L until RuneStorage145.shift.toLong
          // Entry i reads key k$i and index v$i, then the path stored under p$v; the path falls
          // back to emptyRuneKey's text when absent.
          k = c.method_71425(s"k$i", 0)
          v = c.method_71424(s"v$i", 0)
          p = c.method_71428(s"p$v", emptyRuneKey.toString)
          // A path that parses to null becomes None, so that entry is skipped instead of being
          // stored.
          r <- Option(class_2960.method_12829(p))
        } contents.asScala.update(k, byHavingRegistry[Rune].method_63535(r))
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    // EmptyRune keys are dropped; for example, {5→A, 9→A, 7→B} yields palette entries A→[5, 9] and
    // B→[7].
    val palette = contents.asScala.groupMap(_._2)(_._1) - EmptyRune
    for (((k, v), i) <- palette.zipWithIndex) {
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469(s"${RuneStorage145.shift}$i", ns.method_12836)
      c.method_71469(s"p$i", ns.method_12832)

      val (h, l) = v.map(unpackLong).unzip
      c.method_71473(s"h$i", h.toArray)
      c.method_71473(s"d$i", l.toArray)

      // Each key contributes one value from each of the four heaps, so the four x arrays stay in
      // the same order as the h and d arrays.
      val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      c.method_71473(s"x${i}0", x0.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}1", x1.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}2", x2.toArray.map(_.asInstanceOf[Int]))
      c.method_71473(s"x${i}3", x3.toArray.map(_.asInstanceOf[Int]))
    }
  }
}

private[mica] object RuneStorage145 {
  /**
   * The same shift is matched against the stored count in readData and used as a key prefix in
   * writeData.
   */
  val shift: RuneShift.RuneShift = RuneShift(145)

  @nowarn("msg=unused explicit parameter")
  @nowarn("msg=unused local definition")
  @nowarn("msg=unused implicit parameter")
  given key: org.ladysnake.cca.api.v3.component.ComponentKey[RuneStorage145] =
    org.ladysnake.cca.api.v3.component.ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes145"),
                                                                     classOf[RuneStorage145])
}
