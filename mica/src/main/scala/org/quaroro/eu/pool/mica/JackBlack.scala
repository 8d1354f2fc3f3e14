package org.quaroro.eu.pool.mica

import net.minecraft.class_1269
import net.minecraft.class_1838
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable

object JackBlack:

  /** A pickaxe used on a block chips the runes off it: where a storage of the world holds a rune other than
    * EmptyRune at the block, EmptyRune takes its place and the use ends with success, so the item's own
    * useOnBlock is skipped; where none does, cir is left alone and the item acts as usual. */
  def pickaxe(cir: CallbackInfoReturnable[class_1269], context: class_1838): Unit =
    val pos = context.method_8037()
    val chipped = MicaComponents.storages.map(_.key.get(context.method_8045())).filter(_(pos) != EmptyRune)
    chipped.foreach(_(pos) = EmptyRune)
    if chipped.nonEmpty then cir.setReturnValue(class_1269.field_5812)
