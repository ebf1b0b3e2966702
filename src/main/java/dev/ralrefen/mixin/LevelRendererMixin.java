/*
 * Replaces the first two int arguments of the class_276.method_22594 call in
 * class_761.method_3254. It uses field_1480 and field_1477 of the target returned by
 * class_310.method_1551().method_1522(), and leaves the boolean argument as passed.
 */
package dev.ralrefen.mixin;

import net.minecraft.class_276;
import net.minecraft.class_310;
import net.minecraft.class_761;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArgs;
import org.spongepowered.asm.mixin.injection.invoke.arg.Args;

@Mixin(class_761.class)
abstract class LevelRendererMixin {
    @ModifyArgs(method = "method_3254", at = @At(value = "INVOKE", target = "Lnet/minecraft/class_276;method_22594(IIZ)V"))
    private void ralrefen$outlineViewport(Args args) {
        // The target is looked up on each call, so the values track whatever it currently returns.
        class_276 mainTarget = class_310.method_1551().method_1522();
        args.set(0, mainTarget.field_1480);
        args.set(1, mainTarget.field_1477);
    }
}
