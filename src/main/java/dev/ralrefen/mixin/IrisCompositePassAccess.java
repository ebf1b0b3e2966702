/*
 * Getters and setters for private fields of an Iris composite pass. Code that casts a pass to this
 * interface can read its name, draw buffers, alt-read and mipmapped sets and framebuffer, and
 * change its view width and height.
 */
package dev.ralrefen.mixin;

import com.google.common.collect.ImmutableSet;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Accessors for the fields of an Iris composite pass. */
@Pseudo
@Mixin(targets = "net.irisshaders.iris.pipeline.CompositeRenderer$Pass", remap = false)
public interface IrisCompositePassAccess {
	@Accessor("name")
	String ralrefen$name();

	@Accessor("drawBuffers")
	int[] ralrefen$drawBuffers();

	@Accessor("stageReadsFromAlt")
	ImmutableSet<Integer> ralrefen$readsFromAlt();

	@Accessor("mipmappedBuffers")
	ImmutableSet<Integer> ralrefen$mipmappedBuffers();

	@Accessor("viewWidth")
	int ralrefen$width();

	@Accessor("viewHeight")
	int ralrefen$height();

	/**
	 * The same field name with a parameter makes Mixin generate a setter instead of a getter.
	 */
	@Accessor("viewWidth")
	void ralrefen$width(int width);

	@Accessor("viewHeight")
	void ralrefen$height(int height);

	@Accessor("framebuffer")
	GlFramebuffer ralrefen$framebuffer();
}
