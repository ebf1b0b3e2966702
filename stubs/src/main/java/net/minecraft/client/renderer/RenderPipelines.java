// Stand-in for Minecraft's RenderPipelines: the few full-screen pipelines the stand-in game draws with.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

public final class RenderPipelines {
	/** Copies InSampler over the whole target. */
	public static final RenderPipeline TRACY_BLIT = new RenderPipeline("tracy_blit", """
			#version 450 core
			uniform sampler2D InSampler;
			uniform vec2 ScreenSize;
			out vec4 fragColor;
			void main() {
				fragColor = texture(InSampler, gl_FragCoord.xy / ScreenSize);
			}
			""", false, false);

	/**
	 * The test world: red, green, blue and yellow quadrants (top left, top right, bottom left,
	 * bottom right) and, from 5% to 20% of the width and height at the top left, one-pixel
	 * black and white columns.
	 */
	public static final RenderPipeline WORLD_PATTERN = new RenderPipeline("world_pattern", """
			#version 450 core
			uniform vec2 ScreenSize;
			out vec4 fragColor;
			void main() {
				vec2 p = vec2(gl_FragCoord.x, ScreenSize.y - gl_FragCoord.y) / ScreenSize;
				if (p.x >= 0.05 && p.x < 0.2 && p.y >= 0.05 && p.y < 0.2) {
					fragColor = vec4(vec3(mod(floor(gl_FragCoord.x), 2.0)), 1.0);
				} else if (p.y < 0.5) {
					fragColor = p.x < 0.5 ? vec4(1.0, 0.0, 0.0, 1.0) : vec4(0.0, 1.0, 0.0, 1.0);
				} else {
					fragColor = p.x < 0.5 ? vec4(0.0, 0.0, 1.0, 1.0) : vec4(1.0, 1.0, 0.0, 1.0);
				}
			}
			""", false, true);

	/** Fills with Color, blended over what is there. */
	public static final RenderPipeline FILL = new RenderPipeline("fill", """
			#version 450 core
			uniform vec4 Color;
			out vec4 fragColor;
			void main() {
				fragColor = Color;
			}
			""", true, true);

	private RenderPipelines() {}
}
