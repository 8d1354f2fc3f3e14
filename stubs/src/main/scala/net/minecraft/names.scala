// Stand-in for Minecraft's intermediary names: the files name some classes by their intermediary
// name and some by their named one; here each intermediary name is the named class.
package net.minecraft

type class_2960 = util.Identifier

type class_1937 = world.World
type class_11368 = storage.ReadView
type class_11372 = storage.WriteView
type class_2385[T] = registry.MutableRegistry[T]

object class_2960:
  def method_12829(id: String): util.Identifier = util.Identifier.method_12829(id)
  def method_60655(namespace: String, path: String): util.Identifier = util.Identifier.method_60655(namespace, path)
