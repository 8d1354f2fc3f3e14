/*
 * Stores one world's runes as a map from long keys to Rune values, plus four parallel int maps
 * keyed the same way, under the component key "mica:runes406". readData may clear every map first
 * and loads entries only when the stored count equals the shift 406. writeData groups keys by rune
 * into a palette, numbered from 0, and writes each rune's registry id with per-key arrays.
 */
package org.quaroro.eu.pool.mica

import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.component.ComponentRegistry

import net.minecraft.class_11368
import net.minecraft.class_11372
import net.minecraft.class_1937
import net.minecraft.class_2960

import it.unimi.dsi.fastutil.longs.Long2ObjectMap
import it.unimi.dsi.fastutil.longs.Long2IntMap
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap

private[mica] case class RuneStorage406
    ( world: class_1937
    , contents: Long2ObjectMap[Rune] = Duck.mkMap()
    , heap0: Long2IntMap = new Long2IntOpenHashMap()
    , heap1: Long2IntMap = new Long2IntOpenHashMap()
    , heap2: Long2IntMap = new Long2IntOpenHashMap()
    , heap3: Long2IntMap = new Long2IntOpenHashMap()
    )
    extends AbstractRuneStorage:
  import scala.collection.convert.ImplicitConversions.`map AsScala`

  override type Concrete = RuneStorage406

  final override given ComponentKey[Concrete] = RuneStorage406.key

  // Absent keys read as EmptyRune, not null.
  contents.defaultReturnValue(EmptyRune)

  override
  def readData(c: class_11368): Unit =
    // The flag defaults to true, so a missing "m" also empties all five maps, making the load a
    // full replacement.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    // A missing "c" yields -1 and hits the fallback, leaving the maps untouched.
    c.method_71425("c", -1)  match
    case RuneStorage406.shift =>
      (for
        i <- 0L until RuneStorage406.shift
        k = c.method_71425("k" + i, 0)
        v = c.method_71424("v" + i, 0)
        p = c.method_71428("p" + v, emptyRuneKey.toString)
      yield
        (i, k, v, p)
      ).foreach:
        case (i, k, v, p) =>
          val t = class_2960.method_12829(p)

          // A null identifier is skipped, keeping that key's earlier or default rune.
          Option(t).foreach: r =>
            contents.update(k, byHavingRegistry[Rune].method_63535(r))
    case _ => ()

  override
  def writeData(c: class_11372): Unit =
    // This inverts contents into rune to keys and drops EmptyRune, so empty slots are never
    // written.
    val palette = contents.groupMap(_._2)(_._1).-(EmptyRune)

    var i = 0

    palette.foreach:
      case (k, v) =>
        val ns = byHavingRegistry.registryFor.method_10221(k)
        c.method_71469("406" + i, ns.method_12836())
        c.method_71469("p" + i, ns.method_12832())

        val (h, l) = v.map(unpackLong(_)).unzip

        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // Element j of each x array belongs to the same key as element j of the "h" and "d"
        // arrays.
        val (p1, p2) = v.map{ x => ((heap0(x), heap1(x)), (heap2(x), heap3(x))) }.unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip
        // Null heap values are written as 0.
        c.method_71473("x" + i + "0", x0.toArray.map{ case null => 0; case s: Int => s })
        c.method_71473("x" + i + "1", x1.toArray.map{ case null => 0; case s: Int => s })
        c.method_71473("x" + i + "2", x2.toArray.map{ case null => 0; case s: Int => s })
        c.method_71473("x" + i + "3", x3.toArray.map{ case null => 0; case s: Int => s })

        i += 1

private[mica] object RuneStorage406:
  import RuneShift.RuneShift

  val shift: RuneShift = 406

  given key: ComponentKey[RuneStorage406] =
    ComponentRegistry
       .getOrCreate
         ( class_2960.method_60655("mica", "runes406")
         , classOf[RuneStorage406]
         )
