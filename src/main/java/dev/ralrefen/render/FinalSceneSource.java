/*
 * Recognizes one specific shader source through ComplementarySource.matches with a single fixed
 * entry. It also rewrites its TAA macro so that a renamed flag still drives the sharpen condition.
 */
package dev.ralrefen.render;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

final class FinalSceneSource {
	static boolean matches(Path shaders) {
		return ComplementarySource.matches(shaders, Map.of(
				274,
				"06d8d606f3cd1f53e72a31f3fa6a2228f6c195a896e312979b59dcdc26ef8669"));
	}

	static List<String> temporal(List<String> expanded) {
		return expanded.stream().map(line -> {
			// For example, "#define TAA" becomes "#define RALREFEN_BSL_ORIGINAL_TAA", and SHARPEN
			// conditionals are changed to test the renamed macro.
			String copy = line.replaceAll("^(\\s*#(?:define|undef)\\s+)TAA(?=\\s|$)",
					"$1RALREFEN_BSL_ORIGINAL_TAA");
			if (copy.matches("\\s*#if\\b.*SHARPEN.*")) copy = copy.replaceAll(
					"\\bdefined\\s+TAA\\b", "defined RALREFEN_BSL_ORIGINAL_TAA");
			return copy;
		}).toList();
	}

	private FinalSceneSource() {}
}
