/*
 * Recognises a shader source set through ComplementarySource.matches and rewrites its temporal
 * shader lines so that scene antialiasing is left to this mod.
 */
package dev.ralrefen.render;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class MakeUpSource
{
	private MakeUpSource()
	{
	}

	static boolean matches(final Path root)
	{
		// The single number and digest pair is handed unchanged to ComplementarySource.matches.
		return ComplementarySource.matches(root, Map.of(
				304,
				"594492bd7f38e68696e3b3f9a3f9beb3abff45613b74d23c4c9f51cd2a944d37"));
	}

	static List<String> temporal(final List<String> lines)
	{
		return lines.stream()
			.map(line ->
			{
				// Cases compare trimmed text exactly, so indentation is ignored. A line that
				// differs in any other way falls to default and is kept as is, while replaced
				// lines lose their indentation.
				final String code = line.trim();
				return switch (code)
				{
					case "gl_Position.xy += taaOffset * gl_Position.w;",
						 "blockColor = fastTaaDepth(blockColor, texcoordPast);",
						 "blockColor.rgb = fastTaa(blockColor.rgb, texcoordPast);" ->
						"// RALREFEN owns antialiasing.";
					// These cases replace shortcuts that read only diagonal and fourth-column
					// entries with full matrix products, or add the column-2 xy term, so those
					// projection entries are taken into account.
					case "lightpos = pos1 * 0.5 + 0.5;" ->
						"lightpos = pos1 * 0.5 + 0.5 - 0.5 * gbufferProjection[2].xy;";
					// This text block is two lines held in a single list element.
					case "vec4 tpos = vec4(astroLightPos, 1.0) * gbufferProjection;" ->
						"""
						vec4 tpos = vec4(astroLightPos, 1.0) * gbufferProjection;
						tpos.z -= dot(astroLightPos.xy, gbufferProjection[2].xy);""";
					case "vec3(vec2(gbufferProjectionInverse[0].x, gbufferProjectionInverse[1].y) * "
							+ "(texcoord * 2.0 - 1.0) + gbufferProjectionInverse[3].xy, "
							+ "gbufferProjectionInverse[3].z);" ->
						"(gbufferProjectionInverse * vec4(vec3(texcoord, z_depth) * 2.0 - 1.0, 1.0)).xyz;";
					case "curr_view_pos /= (gbufferProjectionInverse[2].w * (z_depth * 2.0 - 1.0) + "
							+ "gbufferProjectionInverse[3].w);" ->
						"curr_view_pos /= (gbufferProjectionInverse * vec4(vec3(texcoord, z_depth) * 2.0 - 1.0, 1.0)).w;";
					case "vec2(gbufferPreviousProjection[0].x, gbufferPreviousProjection[1].y) * prev_view_pos.xy + "
							+ "gbufferPreviousProjection[3].xy;" ->
						"(gbufferPreviousProjection * vec4(prev_view_pos, 1.0)).xy;";
					case "texcoordPast = (final_pos / -prev_view_pos.z) * 0.5 + 0.5;" ->
						"texcoordPast = (final_pos / (gbufferPreviousProjection * vec4(prev_view_pos, 1.0)).w) * 0.5 + 0.5;";
					default -> line;
				};
			})
			.toList();
	}
}
