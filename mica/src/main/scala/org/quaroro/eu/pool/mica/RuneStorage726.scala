/*
 * Persists a per-world map from packed long keys to runes, plus four long-to-int side tables,
 * through read and write views. Writing groups the keys by rune into a palette and stores each
 * palette entry's id together with the entry's keys split in two and its four side-table values.
 * Reading clears all five maps unless flag "m" is false, then fills the rune map only when the
 * size tag "c" matches the shift constant.
 */
package org.quaroro.eu.pool.mica
import net.minecraft.class_2960

//| Imports |//

import net.minecraft.storage.*
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import scala.collection.convert.ImplicitConversions.*
import scala.language.postfixOps

private [mica]
case class RuneStorage726 (

  //| Data |//

  world: World,
  contents: it.unimi.dsi.fastutil.longs.Long2ObjectMap[Rune] = Duck.mkMap                   () ,
  heap0:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap ()
  , heap1:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap ()
  , heap2:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap ()
  , heap3:    it.unimi.dsi.fastutil.longs.Long2IntMap = new it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap ()

  //| Division of Labor |//
) extends AbstractRuneStorage {
  // Absent keys then read as EmptyRune instead of null, which is also the group writeData leaves
  // out.
  contents.defaultReturnValue (EmptyRune)

  //| RuneStorage Methods |//

  override type Concrete = RuneStorage726
  override final given ComponentKey[Concrete] = RuneStorage726.key

  //| ReadWriteComponent Methods |//

  //noinspection ScalaWeakerAccess
  override def readData (c:ReadView) : Unit = {
    if (c.method_71433 ("m", true) ) {
      contents.clear ()
      heap0.clear    ()
      heap1.clear    ()
      heap2.clear    ()
      heap3.clear    ()
    }

    // The tag "c" must equal shift exactly; a missing tag (-1) or any other value leaves the maps
    // cleared, or untouched when "m" is false.
    c.method_71425 ("c", -1) match
      case RuneStorage726.shift => //correct size tag, accept
        (0L until RuneStorage726.shift)
          .map  {
            i =>
              val k = c.method_71425 (s"k$i",  0L)
              val v = c.method_71424 (s"v$i",  0 )
              // The rune id is looked up by the entry's palette index v, not by i, and falls back
              // to the empty rune id.
              val p = c.method_71428 (s"p$v", emptyRuneKey.toString)
              (i, k, v, p)
          }
          .foreach {
            // An unparsable id yields null, which fails the type pattern, so that key is skipped.
            case (i, k, v, p) => (
                class_2960.method_12829 (p) match
                  case t:class_2960 =>  //don't panic on invalid id
                    contents (k) = Rune.byHavingRegistry method_63535 t
                  case _ => ()
            )
          }
      case _ => ()
  }

  //noinspection ScalaWeakerAccess
  override def writeData (c:WriteView) : Unit =
    // For example, {1→A, 2→A, 3→B} gives A→[1,2] and B→[3], each written under its own index i.
    val palette = contents.groupMap (_._2) (_._1) - EmptyRune
    var i: Int = 0
    palette.foreach {
        case (k:Rune, v) =>
          val ns = registryFor[Rune] method_10221 k
          c method_71469 (s"726$i", ns.method_12836 ())
          c method_71469 (s"p$i",                    ns.method_12832 ())
          val (h, l) = v.map (unpackLong (_) ).unzip
          c method_71473 (s"h$i", h.toArray)
          c method_71473 (s"d$i", l.toArray)
          // The four heap values of each key land in arrays x{i}0 to x{i}3, parallel to h and d.
          val (p1, p2) = v map { x => (heap0(x), heap1(x)) -> (heap2(x), heap3(x)) } unzip
          val (x01, x11) = p1 unzip
          val (x21, x31) = p2.unzip
          // missing heap entries come back as null and are stored as 0
          c method_71473 (s"x$i" + "0", x01.toArray map { x => if x == null then 0 else x.intValue })
          c method_71473 (s"x$i" + "1", x11.toArray map { x => if x == null then 0 else x.intValue })
          c method_71473 (s"x$i" + "2", x21.toArray map { x => if x == null then 0 else x.intValue })
          c method_71473 (s"x$i" + "3", x31.toArray map { x => if x == null then 0 else x.intValue })
          i += 1
        }
}
private [mica]
/**
 * The component key is registered lazily, as "mica:runes726", on first use.
 */
object RuneStorage726 {
  //| Data |//
  val shift = RuneShift(726)

  //| Attach to Entity |//

  /** Key for attachment to world.
    * Use that to access the data saved via this class.  */
  final lazy given key : ComponentKey[RuneStorage726] = ComponentRegistry getOrCreate (
      class_2960 method_60655 ("mica", "runes726")
    , classOf [RuneStorage726]
  )
}
