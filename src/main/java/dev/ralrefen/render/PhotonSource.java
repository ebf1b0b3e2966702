/*
 * Identifies one shader source set by two tests: ComplementarySource.matches on two number and
 * digest pairs, and an aggregate digest over all its non-shader files. temporal then rewrites the
 * code as one joined string. unsupportedMode names the first option or debug setting whose
 * temporal inputs are not handled.
 */
package dev.ralrefen.render;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Stream;

final class PhotonSource
{
	private PhotonSource()
	{
	}

	static boolean matches(final Path root)
	{
		return ComplementarySource.matches(root, Map.of(
				488,
				"e9cf731fdc1447fc2619a77811e7c98a87095fef2ea8079facafffbc55524083",
				529,
				"d54115192bf4696465929a014b529575616d6661d5473615496eb1aa73a8fc8d"))
			&& matchesResources(root);
	}

	/**
	 * Checks options in fixed order and reports the first enabled one. Otherwise a debug sampler
	 * equal to either listed value gives a message, and null means supported.
	 */
	static String unsupportedMode(final Predicate<String> enabled,
		final String debugSampler)
	{
		for (final String option : List.of("TAAU", "DISTANCE_VIEW", "MOTION_BLUR"))
		{
			if (enabled.test(option))
			{
				return "Photon " + option + " temporal inputs are not validated";
			}
		}
		return !"DEBUG_VIEW_SAMPLER".equals(debugSampler)
				&& !"1".equals(debugSampler)
			? null
			: "Photon debug sampler temporal inputs are not validated";
	}

	private static boolean matchesResources(final Path root)
	{
		try (final Stream<Path> walk = Files.walk(root))
		{
			// Relative paths use '/' separators and are sorted, so the aggregate digest does not
			// depend on platform or walk order.
			final List<String> resources = walk
				.filter(Files::isRegularFile)
				.map(root::relativize)
				.map(path -> path.toString().replace('\\', '/'))
				.filter(path -> !path.matches(".*\\.(glsl|vsh|fsh|gsh|tcs|tes|csh|properties)$"))
				.sorted()
				.toList();
			// Exactly 15 non-shader files must exist before any hashing is done.
			if (resources.size() != 15)
			{
				return false;
			}
			final MessageDigest aggregate = MessageDigest.getInstance("SHA-256");
			final MessageDigest hasher = MessageDigest.getInstance("SHA-256");
			for (final String resource : resources)
			{
				// Each file contributes its path bytes, a zero byte, then the SHA-256 of its
				// contents, so the end of the path and the start of the digest cannot run
				// together.
				aggregate.update(resource.getBytes(StandardCharsets.UTF_8));
				aggregate.update((byte) 0);
				aggregate.update(hasher.digest(Files.readAllBytes(root.resolve(resource))));
			}
			return "f61448fa0674bd6d5b1af2970a31d6d3846c4a7eda7a3537551014455bf69ad7"
				.equals(HexFormat.of().formatHex(aggregate.digest()));
		}
		catch (final IOException | NoSuchAlgorithmException exception)
		{
			// Any read failure or missing algorithm counts as no match.
			return false;
		}
	}

	static List<String> temporal(final List<String> lines)
	{
		// Without this check, an empty input would join to "" and split into one empty line.
		if (lines.isEmpty())
		{
			return List.of();
		}
		// Joining with newlines lets one replacement span two lines. Every replacement keeps its
		// newline count, and split with -1 keeps trailing empty lines, so the output has as many
		// lines as the input.
		final String patched = String.join("\n", lines)
			.replace("const float taau_render_scale = TAAU_RENDER_SCALE;",
				"const float taau_render_scale = 1.0;")
			.replace("#ifdef TAA\n\t#ifndef DISTANT_HORIZONS",
				"#if 0 // RALREFEN owns scene temporal AA\n\t#ifndef DISTANT_HORIZONS")
			.replace("+= taa_offset", "+= vec2(0.0)")
			.replace("= taa_offset", "= vec2(0.0)")
			.replace("0.5 * taa_offset", "0.5 * vec2(0.0)")
			.replace("return vec4(m[0].x, m[1].y, m[2].zw) * pos.xyzz + m[3];",
				"return m * vec4(pos, 1.0);");
		return List.of(patched.split("\n", -1));
	}
}
