package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*
import net.minecraft.class_2960 as ResourceLocation
import net.minecraft.storage.{ReadView, WriteView}
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

import RuneShift.RuneShift

/* The global storage of runes. */
private[mica] case class RuneStorage725(
    world: World,
     val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
     val heap0: Long2IntMap = Long2IntOpenHashMap(),
     val heap1: Long2IntMap = Long2IntOpenHashMap(),
     val heap2: Long2IntMap = Long2IntOpenHashMap(),
     val heap3: Long2IntMap = Long2IntOpenHashMap(),
) extends AbstractRuneStorage {
  // positions without a rune read back as EmptyRune
  contents.defaultReturnValue(EmptyRune)

  override type Concrete = RuneStorage725
  override def readData(c: ReadView): Unit = {
    // the "m" flag asks for a full reset before reading
    if (c.method_71433("m", true)) {
      // The reset clears the contents and all four heaps together, so nothing from before the read
      // is merged with what is read in.
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    }
    // Only a stored count of exactly 725 is read; the -1 default for an absent count falls to the
    // default case.
    c.method_71425("c", -1) match {
      case RuneStorage725.shift => {
        (0L until RuneStorage725.shift).map { i =>
          val k = c.method_71425("k" + i, 0)
          val v = c.method_71424("v" + i, 0)
          val p = c.method_71428("p" + v, emptyRuneKey.toString)
          (i, k, v, p)
        }.foreach( (i, k, v, p) =>
          Option(ResourceLocation.method_12829 /*tryParse*/ (p)).foreach { r =>
            // A null parse result gives an empty Option, so that position stays unset and reads
            // back as EmptyRune.
            contents(k) = byHavingRegistry[Rune].method_63535(r)
          }
        )
      }
      case _ => ()
    }
  }

  override def writeData(c: WriteView): Unit = {
      // positions grouped by the rune they hold
      val palette = (contents.groupMap(_._2)(_._1) - EmptyRune)

      // Each palette entry writes under its own index suffix.
      var i = 0
      // EmptyRune was removed from the palette, so empty positions are never written. Positions
      // missing from a heap write that map's default return value.
      palette.foreach((k, v) =>
        val ns = registryFor[Rune](byHavingRegistry[Rune]).method_10221(k)
        c.method_71469("725" + i, ns.method_12836)
        c.method_71469("p" + i, ns.method_12832)

        val (h, l) = v.map(unpackLong).unzip
        c.method_71473("h" + i, h.toArray)
        c.method_71473("d" + i, l.toArray)

        // one int array per heap
        val (p1, p2) = v
          .map( x => (heap0(x) -> heap1(x)) -> (heap2(x) -> heap3(x)) )
          .unzip
        val (x0, x1) = p1.unzip
        val (x2, x3) = p2.unzip

        c.method_71473("x" + i + "0", x0.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "1", x1.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "2", x2.toArray.map(_.asInstanceOf[Int]))
        c.method_71473("x" + i + "3", x3.toArray.map(_.asInstanceOf[Int]))

        i += 1
      );
  }

  final override given ComponentKey[Concrete] = RuneStorage725.key
}

private[mica] object RuneStorage725 {
  val shift: RuneShift = 725 // pronounced "seven twenty five"
  given key: ComponentKey[RuneStorage725] =
    ComponentRegistry.getOrCreate(
      ResourceLocation.method_60655("mica", "runes725"),
      classOf[RuneStorage725]
    )
}
