/*
 * Persists a world component that maps long keys to Rune registry entries, along with four
 * long-to-int maps. Writing groups keys by rune into a palette and stores, for each palette index,
 * the rune's namespace and path, the keys split into two int arrays, and the four side-map values
 * for those keys. Reading clears all maps when the "m" flag is set, and loads entries only when
 * "c" equals the shift constant.
 */
package org.quaroro.eu.pool.mica

import net.minecraft.*

import org.ladysnake.cca.api.v3.component.*

import scala.collection.convert.ImplicitConversions.*

import RuneShift.RuneShift

import it.unimi.dsi.fastutil.longs.{Long2ObjectMap, Long2IntMap, Long2IntOpenHashMap}

private[mica] case class RuneStorage386
  ( world:            class_1937
  , contents:         Long2ObjectMap[Rune]    = Duck.mkMap()
  , heap0:            Long2IntMap             = new Long2IntOpenHashMap
  , heap1:            Long2IntMap             = new Long2IntOpenHashMap
  , heap2:            Long2IntMap             = new Long2IntOpenHashMap
  , heap3:            Long2IntMap             = new Long2IntOpenHashMap
  ) extends AbstractRuneStorage:
  
  // Missing keys read back as EmptyRune instead of null, which is the same value writeData leaves
  // out of the palette.
  contents.defaultReturnValue(EmptyRune)
  override type Concrete = RuneStorage386
  
  override given ComponentKey[Concrete] = RuneStorage386.key
  
  override def     readData(c: class_11368): Unit =
    // The flag defaults to true, so data without an "m" entry also clears the existing maps.
    if c.method_71433("m", true) then
      contents.clear()
      heap0.clear()
      heap1.clear()
      heap2.clear()
      heap3.clear()
    
    ( c.method_71425("c", -1L): @unchecked ) match
      case RuneStorage386.shift =>
        for
          // All 386 slots are read; each slot's "v" value chooses the palette path "p"+v, and an
          // identifier that does not parse becomes None and is skipped.
          i <- 0L until RuneStorage386.shift
          k =     c.method_71425("k" + i, 0L)
          v =     c.method_71424("v" + i, 0)    // palette id
          p =     c.method_71428("p" + v, emptyRuneKey.toString())
          // TODO: h l x0 x1 x2 x3
          r <- Option(class_2960.method_12829(p))
        do contents(k) = summon[class_2385[Rune]].method_63535(r)
      case _ => ()
  
  override def     writeData(c: class_11372): Unit =
    val palette
      = contents.groupMap(_._2)(_._1) - EmptyRune
    var i = 0
    for (rune, indices) <- palette
    do
      // define rune by id and namespace
      val ns = registryFor[Rune].method_10221(rune)
      // For palette index 0, the namespace key is "3860".
      c.method_71469("" + RuneStorage386.shift + i, ns.method_12836())
      c.method_71469("p" + i,     ns.method_12832())
      // each key split into two ints
      val (h, l) = indices.map(unpackLong).unzip
      c.method_71473("h" + i, h.toArray)
      c.method_71473("d" + i, l.toArray)
      // int[4][indices.size] - rune
      val (p1, p2) = (indices
        .map(i => (
          (heap0(i),
           heap1(i)),
          (heap2(i),
           heap3(i)))))
        .unzip
      val (x01, x11) = p1.unzip
      val (x21, x31) = p2.unzip
      
      // A null side-map entry is written as 0.
      c.method_71473("x" + i + "0", x01.toArray.map(_ match
        case null => 0
        case x: Integer => x))
      c.method_71473("x" + i + "1", x11.toArray.map(_ match
        case null => 0
        case x: Integer => x))
      c.method_71473("x" + i + "2", x21.toArray.map(_ match
        case null => 0
        case x: Integer => x))
      c.method_71473("x" + i + "3", x31.toArray.map(_ match
        case null => 0
        case x: Integer => x))
      
      i += 1

private[mica] object RuneStorage386:
  /**
   * The same value is the expected "c" tag and the suffix of the component id "runes386".
   */
  val  shift: RuneShift = 386
  given key: ComponentKey[RuneStorage386]
    = ComponentRegistry.getOrCreate(
      class_2960.method_60655("mica", "runes" + shift),
      classOf[RuneStorage386])
