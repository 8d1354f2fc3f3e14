/*
 * Saves and loads a per-world table of runes keyed by long positions, plus four int tables keyed
 * the same way, through component read and write views. Loading clears the tables first when the
 * view asks for it, and only fills them when the view's "c" entry matches the shared shift value.
 * Saving groups keys by rune and writes one numbered block of parallel arrays for each rune.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.world.{World}
import net.minecraft.util.{Identifier}
import net.minecraft.registry.Registry
import net.minecraft.storage.{ReadView, WriteView}
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import scala.collection.convert.ImplicitConversions.`map AsScala`
import it.unimi.dsi.fastutil.longs.Long2ObjectMap

private[mica] case class RuneStorage684(
  world: World,
  contents: Long2ObjectMap[Rune] = Duck.mkMap(),
  heap0: Long2IntMap = new Long2IntOpenHashMap(),
  heap1: Long2IntMap = new Long2IntOpenHashMap(),
  heap2: Long2IntMap = new Long2IntOpenHashMap(),
  heap3: Long2IntMap = new Long2IntOpenHashMap()
) extends AbstractRuneStorage {

  // Keys with no entry read as EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage684

  final override given ComponentKey[Concrete] = RuneStorage684.key

  override def readData(c: ReadView): Unit = {
    // A missing flag counts as true, so a load replaces all five tables rather than merging into
    // them.
    if (c.method_71433("m", true)) {
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Any value other than the shift, including the default -1, skips loading.
    c.method_71425("c", -1) match {
      case RuneStorage684.shift =>
        {
          for {
            i <- (0L until RuneStorage684.shift)
            k =  c.method_71425("k" + i, 0)
            v =  c.method_71424("v" + i, 0)
            p =  c.method_71428("p" + v, emptyRuneKey.toString())
          } yield { (i, k, v, p) }
        }.foreach(
          (_, k, _, p) => Option(Identifier.method_12829(p)).foreach(
            r => contents.update(k, summon[Registry[Rune]].method_63535(r))
          )
        )
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
    val palette = {
      // Keys 1→A, 2→A, 3→B give A→[1,2] and B→[3]; the EmptyRune group is never written.
      contents
        .groupMap({ case (_, k) => k })({ case (k, _) => k })
        - EmptyRune
    }
    // Gives each rune's block its own suffix i.
    var i = 0;
    palette.foreach({ (k, v) =>
      registryFor[Rune].method_10221(k) match {
        case ns =>
          c.method_71469("" + RuneStorage684.shift + i, ns.method_12836)
          c.method_71469("p" + i, ns.method_12832)
          val (h, l) = v.map(unpackLong(_)).unzip
          c.method_71473("h" + i, h.toArray)
          c.method_71473("d" + i, l.toArray)
          // Heap values follow the same key order as h and d, so index j in every array refers to
          // one key.
          val (p1, p2) = v.map(x => ((heap0(x), heap1(x)), (heap2(x), heap3(x)))).unzip
          val (x0, x1) = p1.unzip
          val (x2, x3) = p2.unzip
          c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x.intValue))
          c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x.intValue))
          c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x.intValue))
          c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x.intValue))
      }
      i = i + 1;
    })
  }

}

private[mica] object RuneStorage684 {
  /**
   * Used both as the value the "c" entry must match and as the loop bound in readData.
   */
  val shift: RuneShift.RuneShift = RuneShift(684)

  given key: ComponentKey[RuneStorage684] = ComponentRegistry.getOrCreate(
    Identifier.method_60655("mica", "runes684"),
    classOf[RuneStorage684]
  )
}
