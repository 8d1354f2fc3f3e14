/*
 * Declares a mixin on class_4095 that adds no fields, methods or injections.
 */
package org.quaroro.eu.pool.mica.mixin;

import net.minecraft.class_4095;

import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_4095.class)
public class BrainMixin {

}
