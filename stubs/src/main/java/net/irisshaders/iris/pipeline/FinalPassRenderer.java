// Stand-in for Iris's FinalPassRenderer: draws colortex0 into the game's main target and resets the flipped buffers.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.ImmutableSet;
import com.mojang.renderpearl.backend.opengl.GlTexture;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.program.ComputeProgram;
import net.irisshaders.iris.gl.program.Program;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;
import net.minecraft.client.Minecraft;

import org.lwjgl.opengl.GL45C;

public class FinalPassRenderer {
	private final RenderTargets renderTargets;
	private final CustomUniforms customUniforms;
	private final ImmutableSet<Integer> readsFromAlt;
	private final Program copy;
	private final Pass finalPass;
	private final GlFramebuffer mainFramebuffer = new GlFramebuffer();

	/** The pack's final.fsh, when it has one, becomes the final pass. */
	public FinalPassRenderer(ShaderPack pack, RenderTargets renderTargets, CustomUniforms customUniforms,
			ImmutableSet<Integer> readsFromAlt) {
		this.renderTargets = renderTargets;
		this.customUniforms = customUniforms;
		this.readsFromAlt = readsFromAlt;
		copy = CopyProgram.link("final");
		finalPass = pack.getProgram("final.fsh").map(source -> new Pass(copy, this.readsFromAlt)).orElse(null);
	}

	/** Draws colortex0 over the main target's colour, then resets each buffer read from its alternate side. */
	public void renderFinalPass() {
		RenderTarget color = renderTargets.get(0);
		mainFramebuffer.addColorAttachment(0,
				((GlTexture) Minecraft.getInstance().gameRenderer.mainRenderTarget().getColorTexture()).glId());
		mainFramebuffer.drawBuffers(1);
		mainFramebuffer.bind();
		GL45C.glViewport(0, 0, renderTargets.getWidth(), renderTargets.getHeight());
		copy.use();
		customUniforms.push(copy);
		GL45C.glBindTextureUnit(0, readsFromAlt.contains(0) ? color.getAltTexture() : color.getMainTexture());
		GL45C.glDrawArrays(GL45C.GL_TRIANGLES, 0, 3);
		for (int buffer : readsFromAlt) resetRenderTarget(renderTargets.get(buffer));
	}

	/** Copies the alternate side back over the main side, so the next frame starts on main. */
	private void resetRenderTarget(RenderTarget target) {
		GL45C.glCopyImageSubData(target.getAltTexture(), GL45C.GL_TEXTURE_2D, 0, 0, 0, 0,
				target.getMainTexture(), GL45C.GL_TEXTURE_2D, 0, 0, 0, 0,
				renderTargets.getWidth(), renderTargets.getHeight(), 1);
	}

	public void destroy() {
		mainFramebuffer.destroy();
		copy.destroy();
	}

	static final class Pass {
		private final Program program;
		private final ComputeProgram[] computes = new ComputeProgram[0];
		private final ImmutableSet<Integer> stageReadsFromAlt;
		private final ImmutableSet<Integer> mipmappedBuffers = ImmutableSet.of();

		Pass(Program program, ImmutableSet<Integer> stageReadsFromAlt) {
			this.program = program;
			this.stageReadsFromAlt = stageReadsFromAlt;
		}
	}
}
