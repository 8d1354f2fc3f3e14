/*
 * Keeps a per-world map from long keys to Rune values, plus four long-to-int tables, as a
 * component registered under mica:runes594. Loading may clear every map, then reads entries only
 * when the stored count equals shift. Saving groups keys by rune, drops the empty rune, and writes
 * each group's rune id, key halves and table values.
 */
package org.quaroro.eu.pool.mica

import scala.collection.convert.ImplicitConversions.*

import net.minecraft.world.World
import net.minecraft.class_2960
import net.minecraft.storage.{ReadView, WriteView}

import org.ladysnake.cca.api.v3.component.{ComponentKey, ComponentRegistry}

import it.unimi.dsi.fastutil.longs.{Long2IntMap, Long2IntOpenHashMap, Long2ObjectMap}

private[mica] case class RuneStorage594( val world: World,
                                         val contents: Long2ObjectMap[Rune] = Duck.mkMap(),
                                         val heap0: Long2IntMap = Long2IntOpenHashMap(),
                                         val heap1: Long2IntMap = Long2IntOpenHashMap(),
                                         val heap2: Long2IntMap = Long2IntOpenHashMap(),
                                         val heap3: Long2IntMap = Long2IntOpenHashMap() )
    extends AbstractRuneStorage:
    // Lookups of absent keys then return EmptyRune rather than null.
    locally { contents.defaultReturnValue( EmptyRune ) }

    import RuneStorage594.key

    override type Concrete = RuneStorage594

    override given ComponentKey[Concrete] = key

    override def readData(c: ReadView) =
        // When m is absent it defaults to true, so the loaded data replaces all five maps; false
        // merges into them.
        if c.method_71433("m", true) then
            contents.clear()
            heap0.clear()
            heap1.clear()
            heap2.clear()
            heap3.clear()

        ( c.method_71425("c", -1): @annotation.switch ) match
        // Only a count of 594 is loaded; any other "c", including the -1 default, loads no
        // entries.
        case RuneStorage594.shift =>
            for
                i <- 0L until RuneStorage594.shift
                k = c.method_71425( "k" + i, 0L )
                v = c.method_71424( "v" + i, 0 )
                // The path is looked up by the value index v rather than by i, so entries can
                // share one path; a missing path falls back to the empty rune's id.
                p = c.method_71428( "p" + v, emptyRuneKey.toString )
            do Option( class_2960.method_12829( p ) ).foreach { t =>
                contents( k ) = registryFor[Rune].method_63535( t )
            }
        case _ => ()

    override def writeData(c: WriteView) =
        // We invert the mapping so it's grouped by Rune
        val palette = contents.groupMap( _._2 )( _._1 ) - EmptyRune

        var i = 0
        for (k, v) <- palette do
            val ns = registryFor[Rune].method_10221( k )
            c.method_71469( s"594$i", ns.method_12836 );
            c.method_71469( s"p$i", ns.method_12832 )

            // The h and d arrays stay parallel to v, one element per key.
            val (h, l) = v.map( unpackLong ).unzip
            c.method_71473( s"h$i", h.toArray )
            c.method_71473( s"d$i", l.toArray )

            val (p1, p2) = v.map{k => ( (heap0(k), heap1(k)), (heap2(k), heap3(k)) ) }.unzip
            val (x0, x1) = p1.unzip
            val (x2, x3) = p2.unzip

            // A null Integer unboxes to 0
            c.method_71473( s"x${i}0", x0.toArray.map( _.asInstanceOf[Int] ) )
            c.method_71473( s"x${i}1", x1.toArray.map( _.asInstanceOf[Int] ) )
            c.method_71473( s"x${i}2", x2.toArray.map( _.asInstanceOf[Int] ) )
            c.method_71473( s"x${i}3", x3.toArray.map( _.asInstanceOf[Int] ) )

            // Groups are numbered in the map's iteration order, not in key order.
            i += 1

private[mica] object RuneStorage594:
    val shift: RuneShift.RuneShift = RuneShift( 594 )

    given key: ComponentKey[RuneStorage594] =
        ComponentRegistry.getOrCreate( class_2960.method_60655( "mica", "runes594" ),
                                       classOf[RuneStorage594] )
