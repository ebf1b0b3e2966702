/*
 * Recognises another shader source set through ComplementarySource.matches and rewrites each line
 * on its own with fixed text substitutions.
 */
package dev.ralrefen.render;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class NostalgiaSource
{
	private NostalgiaSource()
	{
	}

	static boolean matches(final Path root)
	{
		return ComplementarySource.matches(root, Map.of(
				363,
				"9c4ff0b7215f04f4e4e912e700e1cf7fe8645ebe3a033cdc8e54363ec2e31e26"));
	}

	static List<String> temporal(final List<String> lines)
	{
		return lines.stream()
			.map(line -> line
				.replaceAll("^(\\s*#define\\s+ResolutionScale\\s+)[^\\s/]+", "$11.0")
				.replace("TemporalUpscaling(texture(depthtex1, uv * ResolutionScale).x, max(Exposure, 1e-8))",
					"InverseReinhard(sceneColor.rgb) / max(Exposure, 1e-8)")
				.replace("+= taaOffset", "+= vec2(0.0)")
				.replace("-= taaOffset", "-= vec2(0.0)")
				.replace("+ taaOffset * 0.5", "+ vec2(0.0) * 0.5")
				.replace("pos.xyzz * diag4(gl_ProjectionMatrix) + vec4(0.0, 0.0, gl_ProjectionMatrix[3].z, 0.0)",
					"gl_ProjectionMatrix * vec4(pos.xyz, 1.0)")
				.replace("#define projMAD(m, v) (diag3(m) * (v) + (m)[3].xyz)",
					"#define projMAD(m, v) ((m) * vec4((v), 1.0)).xyz")
				.replace("vec3(vec2(projInv[0].x, projInv[1].y)*screenpos.xy + projInv[3].xy, projInv[3].z)",
					"(projInv * vec4(screenpos, 1.0)).xyz")
				.replace("projInv[2].w*screenpos.z + projInv[3].w",
					"(projInv * vec4(screenpos, 1.0)).w"))
			.toList();
	}
}
