/*
 * Rewrites already-expanded shader source line by line for one pack, once matches() has checked
 * the pack's hash by delegating to ComplementarySource. Each line goes through one regex and two
 * literal replacements. A line that matches none of them comes back unchanged, and the output list
 * keeps the same length and order as the input.
 */
package dev.ralrefen.render;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Source edits for the Potato shader pack. The TAA define is renamed so the
 * pack's own TAA stays off, and the diagonal projection shortcuts are replaced
 * with full projection-matrix multiplies. matches() verifies the source by hash.
 */
final class PotatoSource {
    private PotatoSource() {}

    static boolean matches(Path shaders) {
        return ComplementarySource.matches(shaders, Map.of(
                171, "8e371abe314285d35066ab3f61ec3cd8858c6d4feb3a5fd95b6c99c97db35254"));
    }

    /**
     * The regex touches only directives at the start of a line. "#define taaEnabled" becomes
     * "#define RALREFEN_POTATO_ORIGINAL_TAA", but "#define taaEnabledX" is left alone because the
     * lookahead requires whitespace or end of line after the name. Uses such as #ifdef are not
     * renamed.
     */
    static List<String> temporal(List<String> expanded) {
        return expanded.stream()
                .map(line -> line.replaceAll("^(\\s*#(?:define|undef)\\s+)taaEnabled(?=\\s|$)",
                        "$1RALREFEN_POTATO_ORIGINAL_TAA")
                        // Use the projection matrix's own clip transform instead of its diagonal.
                        .replace("pos.xyzz * diag4(gl_ProjectionMatrix) + vec4(0.0, 0.0, gl_ProjectionMatrix[3].z, 0.0)",
                                "gl_ProjectionMatrix * vec4(pos.xyz, 1.0)")
                        .replace("#define projMAD(m, v) (diag3(m) * (v) + (m)[3].xyz)",
                                "#define projMAD(m, v) ((m) * vec4((v), 1.0)).xyz"))
                .toList();
    }
}
