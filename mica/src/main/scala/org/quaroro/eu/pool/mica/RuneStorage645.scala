/*
 * Holds a world, a map from long keys to runes and four long-to-int side tables, and saves and
 * loads them through Minecraft read and write views. Writing groups keys by rune into a palette,
 * leaves out the empty rune, and stores each group's identifier and data under that group's index.
 * Reading may clear every map first, then loads runes only when the stored count "c" matches
 * shift. The companion supplies the component key that each instance exposes as its given.
 */
package org.quaroro.eu.pool.mica

private[mica] case class RuneStorage645(
  world: net.minecraft.world.World,
  contents: it.unimi.dsi.fastutil.longs.Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap1: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap2: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap(),
  heap3: it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap())
extends AbstractRuneStorage {
  import org.ladysnake.cca.api.v3.component.ComponentKey
  override type Concrete = RuneStorage645
  // missing positions read as the empty rune
  contents.defaultReturnValue(EmptyRune)
  /** @inheritdoc */
  override def readData(c: net.minecraft.storage.ReadView): Unit = {
    // The flag defaults to true, so a view with no "m" also wipes contents and all four side
    // tables before loading.
    if(c.method_71433("m", true)) {
      this.contents.clear()
      this.heap0.clear()
      this.heap1.clear()
      this.heap2.clear()
      this.heap3.clear()
    }
    // A missing "c" reads as -1; any value other than shift skips loading and leaves the maps as
    // they stand after the optional clear.
    val size = c.method_71425("c", -1L)
    size match {
      case RuneStorage645.shift =>
        import scala.jdk.CollectionConverters.given
        // Each slot's int v picks which "p" string names the rune; a missing one falls back to the
        // empty rune's identifier.
        val data = 0L.until(RuneStorage645.shift).map(i => {
          val k = c.method_71425("k" + i, 0L)
          val v = c.method_71424("v" + i, 0)
          (i, k, v, c.method_71428("p" + v, emptyRuneKey.toString()))
        })
        data.foreach((i: Long, k: Long, v: Int, p: String) => {
          val t = net.minecraft.class_2960.method_12829(p)
          // A null identifier is skipped, dropping that slot; a later slot with the same k
          // overwrites an earlier one.
          Option(t).foreach(r => contents.put(k, byHavingRegistry[Rune].method_63535(r)))
        })
      case _ => ()
    }
  }
  /** @inheritdoc */
  override def writeData(c: net.minecraft.storage.WriteView): Unit = {
    import scala.jdk.CollectionConverters.given
    val palette = {
      // Inverts contents into rune to keys, e.g. {1->A, 2->A, 3->B} gives A->[1,2] and B->[3].
      val groupedContents = contents.asScala.groupMap(_(1))(_(0)) // (Long)
      groupedContents - EmptyRune
    }
    // i numbers palette entries in iteration order and suffixes every key written for that entry.
    var i = 0
    palette.foreach({ case (k, v) =>
      val ns = registryFor(byHavingRegistry[Rune]).method_10221(k) //(Rune) (Identifier)
      c.method_71469("645" + i, ns.method_12836()) //(String) (String)
      c.method_71469("p" + i, ns.method_12832()) //(String) (String)
      // unpackLong splits each key into two ints, stored as parallel arrays h and d.
      val list = v.map(unpackLong(_))
      val h = list.map(_(0))
      val d = list.map(_(1))
      c.method_71473("h" + i, h.toArray) //(String) (int[])
      c.method_71473("d" + i, d.toArray) //(String) (int[])
      // The four side-table values follow the same key order as h and d, so x<i>0 to x<i>3 line up
      // index by index with them.
      val x = v.map(l => {
        ((heap0(l), heap1(l)), (heap2(l), heap3(l)))
      })
      val x0 = x.map(_(0)).map(_(0))
      val x1 = x.map(_(0)).map(_(1))
      val x2 = x.map(_(1)).map(_(0))
      val x3 = x.map(_(1)).map(_(1))
      c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int])) //(String) (int[])
      c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int])) //(String) (int[])
      c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int])) //(String) (int[])
      c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int])) //(String) (int[])
      i += 1
    })
  }
  final override given ComponentKey[Concrete] = RuneStorage645.key
}
private[mica] object RuneStorage645 {
  import RuneShift.RuneShift
  val shift: RuneShift = RuneShift(645)
  import org.ladysnake.cca.api.v3.component.ComponentKey
  import org.ladysnake.cca.api.v3.component.ComponentRegistry
  /**
   * Registered under the identifier mica:runes645.
   */
  final given key: ComponentKey[RuneStorage645] = ComponentRegistry.getOrCreate[RuneStorage645](net.minecraft.class_2960.method_60655("mica", "runes645"), classOf[RuneStorage645])
}
