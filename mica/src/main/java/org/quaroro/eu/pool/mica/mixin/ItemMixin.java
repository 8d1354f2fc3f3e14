/*
 * Injects at the head of class_1792's useOnBlock and hands the call, with its callback and
 * context, to JackBlack$.MODULE$.pickaxe whenever the item's shadowed registry entry matches
 * class_3489.field_42614.
 */
package org.quaroro.eu.pool.mica.mixin;

import net.minecraft.class_1269;
import net.minecraft.class_1792;
import net.minecraft.class_1838;
import net.minecraft.class_3489;
import net.minecraft.class_6880;

import org.quaroro.eu.pool.mica.JackBlack$;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

@Mixin(class_1792.class)
public class ItemMixin {
    @Shadow
    @Final
    private class_6880.class_6883<class_1792> registryEntry;

    @Inject(method = "useOnBlock", at = @At("HEAD"), cancellable = true)
    void useOnBlock(class_1838 context, CallbackInfoReturnable<class_1269> cir) {
        // Since the injection is cancellable, pickaxe can set a return value and skip the original
        // body; items that do not match run unchanged.
        if (registryEntry.method_40220(class_3489.field_42614))
            JackBlack$.MODULE$.pickaxe(cir, context);
    }

}
