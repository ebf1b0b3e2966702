/*
 * matches, unsupportedMode and temporal are independent static steps; temporal keeps no state, so
 * callers can apply it to each file separately.
 */
package dev.ralrefen.render;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Recognizes one exact Bliss shader pack and rewrites its temporal code so RALREFEN controls jitter.
 */
final class BlissSource {
    private BlissSource() {}

    static boolean matches(Path shaders) {
        // Only a tree with exactly 336 counted files can match, since the expected hash is looked
        // up by file count.
        return ComplementarySource.matches(shaders, Map.of(336,
                "4c84ac70f50df1a0fb659dca377db5d0c5115d1d1630fb435720e7feb9d18460"));
    }

    /**
     * Returns the message for the first enabled define in list order and only then checks
     * depthOfField; null means nothing unsupported was found. Comparing as "5".equals also copes
     * with a null depthOfField.
     */
    static String unsupportedMode(Predicate<String> enabled, String depthOfField) {
        for (String define : List.of("MOTION_BLUR", "SCREENSHOT_MODE", "TAA_UPSCALING"))
            if (enabled.test(define)) return "Bliss " + define + " temporal inputs are not validated";
        return "5".equals(depthOfField) ? "Bliss lens-jitter DoF temporal inputs are not validated" : null;
    }

    static List<String> temporal(List<String> lines) {
        // Lines are compared after trim but replaced without their indentation, so "    TAA_Offset
        // = offsets[framemod8];" becomes "TAA_Offset = vec2(0.0);". Any other spacing inside a
        // line does not match and passes through unchanged.
        return lines.stream().map(line -> switch (line.trim()) {
            case "gl_Position.xy += offsets[framemod8] * gl_Position.w*texelSize;" -> "// RALREFEN supplies raster jitter.";
            case "TAA_Offset = offsets[framemod8];" -> "TAA_Offset = vec2(0.0);";
            case "vec2 tempOffset = offsets[framemod8];" -> "vec2 tempOffset = vec2(0.0);";
            case "vec2 jitter = offsets[framemod8]*texelSize*0.5;" -> "vec2 jitter = vec2(0.0);";
            case "spos.xy += offsets[framemod8]*texelSize*0.5/RENDER_SCALE;" -> "// Pack jitter compensation is already in the native projection.";
            // Both projMAD spellings, including the double-space one, become full matrix-vector
            // products that use every matrix element rather than only the diagonal and last
            // column.
            case "#define  projMAD(m, v) (diagonal3(m) * (v) + (m)[3].xyz)" -> "#define projMAD(m, v) ((m) * vec4((v), 1.0)).xyz";
            case "#define projMAD(mat, v) (diagonal3(mat) * (v) + (mat)[3].xyz)" -> "#define projMAD(mat, v) ((mat) * vec4((v), 1.0)).xyz";
            // Dropping the history blend leaves only the current frame in the result.
            case "vec3 finalResult = invTonemap(mix(tonemap(clampedframeHistory), tonemap(currentFrame), blendingFactor));" -> "vec3 finalResult = currentFrame;";
            case "return vec4(m[0].x, m[1].y, m[2].zw) * pos.xyzz + m[3];" -> "return m * vec4(pos, 1.0);";
            case "return vec4(projMAD(gl_ProjectionMatrix, viewSpacePosition),-viewSpacePosition.z);" -> "return gl_ProjectionMatrix * vec4(viewSpacePosition, 1.0);";
            case "return vec4(projMAD(dhProjection, viewSpacePosition),-viewSpacePosition.z);" -> "return dhProjection * vec4(viewSpacePosition, 1.0);";
            case "previousPosition = toClipSpace3(previousPosition);" -> "previousPosition = (gbufferPreviousProjection * vec4(previousPosition, 1.0)).xyz / (gbufferPreviousProjection * vec4(previousPosition, 1.0)).w * 0.5 + 0.5;";
            default -> line;
        }).toList();
    }
}
