package dev.ralrefen.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.Unique;

/** Attaches Iris's original ProgramSource name to its wrapping composite pass. */
@Mixin(targets = "net/irisshaders/iris/pipeline/CompositeRenderer$Pass", remap = false)
@Pseudo
abstract class IrisCompositePassNameMixin {
    /**
     * Placeholder until the composite constructor hook overwrites it; passes without a program
     * keep this value.
     */
    @Unique
    private String ralrefen$sourceName = "unverified-compute-pass";
}
