/*
 * Reads the passes list of Iris's CompositeRenderer; @Pseudo lets the mixin apply without failing
 * when Iris is absent.
 */
package dev.ralrefen.mixin;

import com.google.common.collect.ImmutableList;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer", remap = false)
public interface IrisCompositeAccess {
	@Accessor("passes")
	ImmutableList<?> ralrefen$passes();
}
