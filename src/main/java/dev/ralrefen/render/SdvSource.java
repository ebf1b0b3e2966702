/*
 * Rewrites the expanded source of one shader pack line by line, once matches() has checked its
 * hash through ComplementarySource. A line whose stripped text equals a PROJECTION key is replaced
 * whole. Every other line goes through literal substring replacements that turn projection
 * shortcuts into full matrix multiplies, zero the jitter offsets and read colortex4 in place of
 * textureTAA.
 */
package dev.ralrefen.render;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/** Source edits for the SDV shader pack: full projection multiplies and no pack jitter or TAA. */
final class SdvSource {
    /**
     * Keys are compared after strip(), so they carry no surrounding whitespace. The first value
     * spans two lines and declares ralrefenView, which the second value reads, so those two rewrites
     * depend on each other.
     */
    private static final Map<String, String> PROJECTION = Map.of(
            "vec3 viewPos = vec3(vec2(projectionInverse[0].x, projectionInverse[1].y) * screenPos.xy * 2.0 - vec2(projectionInverse[0].x, projectionInverse[1].y), -1);",
            "vec4 ralrefenView = projectionInverse * vec4(screenPos * 2.0 - 1.0, 1.0);\nvec3 viewPos = ralrefenView.xyz;",
            "return viewPos / (projectionInverse[2].w * screenPos.z * 2.0 - projectionInverse[2].w + projectionInverse[3].w);",
            "return viewPos / ralrefenView.w;",
            "vec2 clipCoord = vec2(projection[0].x, projection[1].y) * viewPos.xy;",
            "vec2 clipCoord = (projection * vec4(viewPos, 1.0)).xy;");
    private SdvSource() {}
    static boolean matches(Path shaders) { return ComplementarySource.matches(shaders,
            Map.of(331, "cce77d722bea71ab685ac09eb07a23cddd9c061131d25d11c6d1328419cb2dff")); }
    static List<String> temporal(List<String> expanded) {
        return expanded.stream().map(line -> {
            var replacement = PROJECTION.get(line.strip());
            // A whole-line match returns at once and skips the substring replacements below. The
            // added second line of a two-line value gets no indentation.
            if (replacement != null) {
                // Keep the original line's indentation.
                return line.substring(0, line.length() - line.stripLeading().length()) + replacement;
            }
            return line
                    .replace("getMatScale(mat3(gl_ProjectionMatrix)) * vertexViewPos",
                            "(gl_ProjectionMatrix * vec4(vertexViewPos, 0.0)).xyz")
                    .replace("sceneColOut = textureTAA(ivec2(gl_FragCoord.xy));",
                            "sceneColOut = texelFetch(colortex4, ivec2(gl_FragCoord.xy), 0).rgb;")
                    .replace("jitterPos(gl_Position.w)", "vec2(0.0)")
                    .replace("jitterPos(-0.5)", "vec2(0.0)");
        }).toList();
    }
}
