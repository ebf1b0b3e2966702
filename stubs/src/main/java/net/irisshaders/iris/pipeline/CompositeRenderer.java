// Stand-in for Iris's CompositeRenderer: the pack's composite passes, each drawing into the far side of its buffers.
package net.irisshaders.iris.pipeline;

import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.irisshaders.iris.gl.framebuffer.GlFramebuffer;
import net.irisshaders.iris.gl.program.Program;
import net.irisshaders.iris.shaderpack.ShaderPack;
import net.irisshaders.iris.targets.RenderTarget;
import net.irisshaders.iris.targets.RenderTargets;
import net.irisshaders.iris.uniforms.custom.CustomUniforms;

import org.lwjgl.opengl.GL45C;

public class CompositeRenderer {
	private static final Pattern DRAW_BUFFERS = Pattern.compile("/\\*\\s*DRAWBUFFERS:\\s*(\\d+)\\s*\\*/");
	private static final Pattern RENDER_TARGETS = Pattern.compile("/\\*\\s*RENDERTARGETS:\\s*([\\d,\\s]+)\\*/");

	private final RenderTargets renderTargets;
	private final CustomUniforms customUniforms;
	private final ImmutableList<Pass> passes;
	private final ImmutableSet<Integer> flippedAtEnd;

	/**
	 * One pass for each of composite.fsh, composite1.fsh ... composite99.fsh the pack has. A
	 * buffer a pass writes is read from its other side by every later pass.
	 */
	public CompositeRenderer(ShaderPack pack, RenderTargets renderTargets, CustomUniforms customUniforms) {
		this.renderTargets = renderTargets;
		this.customUniforms = customUniforms;
		ImmutableList.Builder<Pass> built = ImmutableList.builder();
		Set<Integer> flipped = new HashSet<>();
		for (int index = 0; index < 100; index++) {
			String name = index == 0 ? "composite" : "composite" + index;
			List<String> source = pack.getProgram(name + ".fsh").orElse(null);
			if (source == null) continue;
			Pass pass = new Pass(name, drawBuffers(source), ImmutableSet.copyOf(flipped));
			for (int buffer : pass.drawBuffers) {
				if (!flipped.remove(buffer)) flipped.add(buffer);
			}
			built.add(pass);
		}
		passes = built.build();
		flippedAtEnd = ImmutableSet.copyOf(flipped);
	}

	/** The buffers named by a DRAWBUFFERS or RENDERTARGETS comment; buffer 0 without one. */
	static int[] drawBuffers(List<String> source) {
		for (String line : source) {
			Matcher digits = DRAW_BUFFERS.matcher(line);
			if (digits.find()) return digits.group(1).chars().map(digit -> digit - '0').toArray();
			Matcher list = RENDER_TARGETS.matcher(line);
			if (list.find()) {
				return Pattern.compile(",").splitAsStream(list.group(1).trim()).mapToInt(value -> Integer.parseInt(value.trim())).toArray();
			}
		}
		return new int[] {0};
	}

	/** The buffers read from their alternate side after the last composite pass. */
	public ImmutableSet<Integer> flippedAtEnd() { return flippedAtEnd; }

	public void renderAll() {
		for (Pass pass : passes) {
			pass.setupState();
			int buffer = pass.drawBuffers[0];
			RenderTarget source = renderTargets.get(buffer);
			// Only the first drawn buffer is bound, on unit 0, as the copy's source; Iris binds
			// each colortex sampler a pass uses.
			GL45C.glBindTextureUnit(0, pass.stageReadsFromAlt.contains(buffer) ? source.getAltTexture() : source.getMainTexture());
			GL45C.glDrawArrays(GL45C.GL_TRIANGLES, 0, 3);
		}
	}

	public void destroy() {
		for (Pass pass : passes) pass.destroy();
	}

	final class Pass {
		private final String name;
		private final int[] drawBuffers;
		private final ImmutableSet<Integer> stageReadsFromAlt;
		/**
		 * This is always empty here, so no buffer is mipmapped; Iris fills it from the pack's
		 * mipmap directives.
		 */
		private final ImmutableSet<Integer> mipmappedBuffers = ImmutableSet.of();
		private int viewWidth;
		private int viewHeight;
		private final GlFramebuffer framebuffer = new GlFramebuffer();
		private final Program program;

		Pass(String name, int[] drawBuffers, ImmutableSet<Integer> stageReadsFromAlt) {
			this.name = name;
			this.drawBuffers = drawBuffers;
			this.stageReadsFromAlt = stageReadsFromAlt;
			if (drawBuffers.length > 8) throw new IllegalStateException(name + " draws to more than 8 buffers");
			viewWidth = renderTargets.getWidth();
			viewHeight = renderTargets.getHeight();
			for (int i = 0; i < drawBuffers.length; i++) {
				RenderTarget target = renderTargets.get(drawBuffers[i]);
				if (target == null) throw new IllegalStateException(name + " draws to colortex" + drawBuffers[i] + ", which does not exist");
				framebuffer.addColorAttachment(i, stageReadsFromAlt.contains(drawBuffers[i])
						? target.getMainTexture() : target.getAltTexture());
			}
			framebuffer.drawBuffers(drawBuffers.length);
			// Every pass links the same copy program, whatever its pack source says; Iris compiles
			// each pass from the pack's own composite shader.
			program = CopyProgram.link(name);
		}

		/** Binds the pass's framebuffer, viewport, program and uniforms. */
		void setupState() {
			framebuffer.bind();
			GL45C.glViewport(0, 0, viewWidth, viewHeight);
			program.use();
			customUniforms.push(program);
		}

		void destroy() {
			framebuffer.destroy();
			program.destroy();
		}
	}
}
