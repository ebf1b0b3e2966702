/*
 * Exposes private fields of an Iris final-pass object: its draw program, its compute programs, and
 * two sets of buffer indices, one for stages that read from alternate textures and one for
 * mipmapped buffers.
 */
package dev.ralrefen.mixin;

import com.google.common.collect.ImmutableSet;

import net.irisshaders.iris.gl.program.ComputeProgram;
import net.irisshaders.iris.gl.program.Program;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.FinalPassRenderer$Pass", remap = false)
public interface IrisFinalPassAccess {
	@Accessor("program")
	Program ralrefen$program();

	@Accessor("computes")
	ComputeProgram[] ralrefen$computes();

	@Accessor("stageReadsFromAlt")
	ImmutableSet<Integer> ralrefen$readsFromAlt();

	@Accessor("mipmappedBuffers")
	ImmutableSet<Integer> ralrefen$mipmappedBuffers();
}
