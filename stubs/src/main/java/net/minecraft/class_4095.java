// Stand-in for Minecraft's Brain, which BrainMixin targets.
package net.minecraft;

public class class_4095<E> {
}
