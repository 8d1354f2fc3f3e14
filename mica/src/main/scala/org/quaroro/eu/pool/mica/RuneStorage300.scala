/*
 * Holds a per-world map from long keys to runes, plus four parallel long-to-int tables, and moves
 * them through a component's read and write views. readData may clear everything first, then fills
 * contents from up to 300 indexed entries. writeData groups keys by rune and writes one indexed
 * block for each distinct rune. The companion supplies the shared component key that each
 * instance's given forwards to.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.`map AsScala`
import scala.language.implicitConversions
import it.unimi.dsi.fastutil
import fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}
import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import RuneShift.RuneShift

private[mica] case class RuneStorage300(override val world: class_1937,
                                        override val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                        override val heap0: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap1: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap2: Long2IntMap = new Long2IntOpenHashMap(),
                                        override val heap3: Long2IntMap = new Long2IntOpenHashMap(),
                                       )
  extends AbstractRuneStorage
{
  // Lookups of absent keys yield EmptyRune instead of null.
  contents.defaultReturnValue(EmptyRune)
  
  override type Concrete = RuneStorage300
  override def readData(c: class_11368): Unit = {
    // When the "m" flag is true or missing, all five maps are cleared before reading; otherwise
    // read entries are laid over the existing ones.
    if(c.method_71433("m", true)){
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }

    for {
      // Only a stored count of 300 is matched; any other value, including the -1 default, reads
      // nothing.
      i <- c.method_71425("c", -1) match {
        case RuneStorage300.shift => 0L until RuneStorage300.shift
        case _ => Nil
      }
      k = c.method_71425("k" + i, 0)
      v = c.method_71424("v" + i, 0)
      // The rune id is found through the index stored under "v"+i, so several keys can share one
      // "p" entry; a missing entry falls back to the empty rune's id.
      p = c.method_71428("p" + v, emptyRuneKey.toString())
    } {
        // An id that fails to parse gives null, and that key is skipped.
        val s = class_2960.method_12829(p)
        if(s != null)
          contents.update(k, byHavingRegistry[Rune].method_63535(s))
    }
  }
  
  override def writeData(c: class_11372): Unit = {
    // Inverts contents into rune to keys, leaving out EmptyRune; for example, keys 5 and 9 mapped
    // to one rune give one entry holding both keys.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)
    var i = 0
    for((k, v) <- palette){
      val ns = registryFor[Rune].method_10221(k)
      c.method_71469("300" + i, ns.method_12836())
      c.method_71469("p" + i, ns.method_12832())
      
      // unpackLong splits each key into two parts, which are stored as parallel arrays.
      val (h, l) = v.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      
      // Heap values are gathered in the same order as the keys, so position j in every array
      // belongs to the same key.
      val (p1, p2) = v.map(p => ((heap0(p), heap1(p)), (heap2(p), heap3(p)))).unzip
      val (x0, x1) = p1.unzip
      val (x2, x3) = p2.unzip
      
      c.method_71473("x" + i + "0", x0.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "1", x1.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "2", x2.toArray.map(x => if (x == null) 0 else x))
      c.method_71473("x" + i + "3", x3.toArray.map(x => if (x == null) 0 else x))
      i += 1
    }
  }
  
  /**
   * Forwards to the companion's key, so every instance shares one registration.
   */
  final override lazy given given_ComponentKey_Concrete: ComponentKey[Concrete] =
    RuneStorage300.key
}
private[mica] object RuneStorage300{
  /**
   * The count stored under "c" must equal this value for readData to load anything.
   */
  val shift: RuneShift = 300
  lazy final given key: ComponentKey[RuneStorage300] =
    ComponentRegistry.getOrCreate(class_2960.method_60655("mica", "runes300"), classOf[RuneStorage300])
}
