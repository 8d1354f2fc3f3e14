package org.quaroro.eu.pool.mica.example

import java.io.InputStreamReader
import java.nio.file.Files
import java.nio.file.Path

import scala.collection.mutable
import scala.jdk.CollectionConverters.*

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import net.fabricmc.api.ModInitializer
import net.minecraft.class_1269
import net.minecraft.class_1792
import net.minecraft.class_1838
import net.minecraft.class_2338
import net.minecraft.class_3489
import net.minecraft.registry.Registry
import net.minecraft.storage.ReadView
import net.minecraft.storage.WriteView
import net.minecraft.util.Identifier
import net.minecraft.world.World
import org.ladysnake.cca.api.v3.component.Component
import org.ladysnake.cca.api.v3.component.ComponentFactory
import org.ladysnake.cca.api.v3.component.ComponentKey
import org.ladysnake.cca.api.v3.world.WorldComponentFactoryRegistry
import org.ladysnake.cca.api.v3.world.WorldComponentInitializer
import org.quaroro.eu.pool.mica.Rune
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

/** The host's part, as Fabric Loader, Mixin and Cardinal Components would do it: loads the mod, makes a
  * world with its components, loads them from a world file, runs item uses and saves the components. */
object ExampleHost:

  private def json(resource: String): JsonObject =
    val in = getClass.getResourceAsStream("/" + resource)
    try JsonParser().parse(InputStreamReader(in, "UTF-8")).getAsJsonObject
    finally in.close()

  private val mod = json("fabric.mod.json")

  private def entrypoints[T](name: String): Seq[T] =
    mod.getAsJsonObject("entrypoints").getAsJsonArray(name).asScala.toSeq
      .map(e => Class.forName(e.getAsString).getDeclaredConstructor().newInstance().asInstanceOf[T])

  /** Every world component factory the mod registered, in order. */
  private val factories = mutable.LinkedHashMap[ComponentKey[?], World => Component]()

  /** The mixins of the mod's mixin configs that inject into Item.useOnBlock. */
  private val useOnBlockMixins =
    for
      config <- mod.getAsJsonArray("mixins").asScala.toSeq.map(c => json(c.getAsString))
      name <- config.getAsJsonArray("mixins").asScala.toSeq
      mixin = Class.forName(config.get("package").getAsString + "." + name.getAsString)
      method <- mixin.getDeclaredMethods.find(_.getName == "useOnBlock")
    yield (mixin, method)

  entrypoints[ModInitializer]("main").foreach(_.onInitialize())
  entrypoints[WorldComponentInitializer]("cardinal-components").foreach(_.registerWorldComponentFactories(
    new WorldComponentFactoryRegistry:
      override def register[C <: Component](key: ComponentKey[C], factory: ComponentFactory[World, ? <: C]): Unit =
        factories(key) = world => factory.createComponent(world)))

  /** The ids that the mod declares under "cardinal-components". */
  val declaredComponents: Seq[String] =
    mod.getAsJsonObject("custom").getAsJsonArray("cardinal-components").asScala.toSeq.map(_.getAsString)

  def componentKeys: Seq[ComponentKey[?]] = factories.keys.toSeq

  /** A new world with every registered component attached. */
  def newWorld(): World =
    val world = World()
    for (key, factory) <- factories do key.asInstanceOf[ComponentKey[Component]].attach(world, factory(world))
    world

  /** Registers a rune under the id, where the registry lacks one, as another mod would. */
  def registerRune(id: Identifier): Unit =
    if Rune.registry.method_10221(Rune.registry.method_63535(id)) != id then
      Registry.register(Rune.registry, id, new Rune { override def toString = id.toString })

  /** Item.useOnBlock as woven: each injector runs at its head, and a cancelled use returns its result. */
  def useOnBlock(item: class_1792, context: class_1838): class_1269 =
    val cir = CallbackInfoReturnable[class_1269]("useOnBlock", true)
    for (mixin, method) <- useOnBlockMixins if !cir.isCancelled do
      val instance = mixin.getDeclaredConstructor().newInstance()
      val shadow = mixin.getDeclaredField("registryEntry")
      shadow.setAccessible(true)
      shadow.set(instance, item.getRegistryEntry)
      method.setAccessible(true)
      method.invoke(instance, context, cir)
    if cir.isCancelled then cir.getReturnValue else item.useOnBlock(context)

  /** A saved value as read from the world file: "m" a boolean, "c" and "k…" longs, "v…" ints, "p…" ids. */
  private def value(key: String, text: String): Any = key.head match
    case 'm' => text.toBoolean
    case 'c' | 'k' => text.toLong
    case 'v' => text.toInt
    case _ => text

  private def show(value: Any): String = value match
    case a: Array[Int] => a.mkString("[", ",", "]")
    case v => v.toString

  /** Runs the world file's component values and the uses file's item uses; gives what it prints. */
  def run(worldFile: Path, usesFile: Path): Seq[String] =
    def lines(file: Path) = Files.readAllLines(file).asScala.toSeq.map(_.trim).filter(l => l.nonEmpty && !l.startsWith("#"))
    val saved = lines(worldFile).map(_.split("\\s+")).groupMap(_(0))(f => f(1) -> value(f(1), f(2)))
    saved.values.flatten.collect { case (k, p: String) if k.startsWith("p") => Identifier.tryParse(p) }
      .filter(_ != null).foreach(registerRune)
    val world = newWorld()
    for key <- componentKeys; values <- saved.get(key.getId.toString) do key.get(world).readData(ReadView(values.toMap.asJava))
    val uses = lines(usesFile).map(_.split("\\s+")).map: use =>
      val item = if use(0) == "pickaxe" then class_1792(class_3489.field_42614) else class_1792()
      val result = useOnBlock(item, class_1838(world, class_2338(use(1).toInt, use(2).toInt, use(3).toInt)))
      s"use ${use.mkString(" ")} -> $result"
    val written = for key <- componentKeys yield
      val view = WriteView()
      key.get(world).writeData(view)
      view.values.asScala.map((k, v) => s"${key.getId} $k ${show(v)}")
    uses ++ written.flatten

  def main(args: Array[String]): Unit = run(Path.of(args(0)), Path.of(args(1))).foreach(println)
