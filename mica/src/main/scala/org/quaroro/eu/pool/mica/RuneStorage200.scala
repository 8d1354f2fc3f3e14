/*
 * Keeps per-world maps from packed long positions to runes and to four int side values, and moves
 * them to and from save data. Reading may clear the maps, then fills runes from indexed entries,
 * while writing groups positions by rune into a palette.
 */
package org.quaroro.eu.pool.mica

import org.quaroro.eu.pool.mica.RuneShift.RuneShift
import scala.collection.convert.ImplicitConversions.*

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

/**
 * 符文存储组件，按位置保存符文及其堆数据
 */
private[mica] case class RuneStorage200(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap[Rune](),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage:
  override type Concrete = RuneStorage200

  // Absent positions read as EmptyRune, which writeData drops from its palette, so empty cells are
  // never written.
  contents.defaultReturnValue(EmptyRune)

  /**
   * 从存档中读取
   *
   * @param c 输入
   */
  override def readData(c: ReadView): Unit = {
    // When the flag under "m" is true or missing, all five maps are emptied before loading;
    // otherwise loaded entries merge into the existing ones.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()

    (c.method_71425("c", -1): @annotation.switch) match
      // Entries load only when the value under "c" equals shift; each index gives a position, a
      // palette index and an identifier string, and strings that parse to null are skipped.
      case RuneStorage200.shift =>
        for
          i <- 0L until RuneStorage200.shift
          k = c.method_71425("k" + i, 0L)
          v = c.method_71424("v" + i, 0)
          p = c.method_71428("p" + v, emptyRuneKey.toString)
          t <- Option(class_2960.method_12829(p))
        do
          contents(k) = byHavingRegistry[Rune].method_63535(t)
      case _ => ()
  }

  /**
   * 写入到存档中
   *
   * @param c 输出
   */
  override def writeData(c: WriteView): Unit = {
    // Inverts contents so each rune maps to its positions, e.g. {1→A, 5→A} becomes A→[1, 5].
    val palette = contents.groupMap(_._2)(_._1) - EmptyRune

    var i = 0
    for ((k, v) <- palette) {
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k)
      c.method_71469("200" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())

      // Each position is split by unpackLong into two parallel arrays, written under "h" and "d".
      val (h, l) = v.map(unpackLong(_)).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)

      val (p1, p2) =
        v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      c.method_71473("x" + i + "0", x01.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i + "1", x11.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i + "2", x21.toArray.map[Int](x => if x == null then 0 else x))
      c.method_71473("x" + i + "3", x31.toArray.map[Int](x => if x == null then 0 else x))
      i += 1
    }
  }

  override given ComponentKey[Concrete] = RuneStorage200.key

private[mica] object RuneStorage200:
  val shift: RuneShift = 200
  given key: ComponentKey[RuneStorage200] = ComponentRegistry
    .getOrCreate(class_2960.method_60655("mica", "runes200"), classOf[RuneStorage200])
