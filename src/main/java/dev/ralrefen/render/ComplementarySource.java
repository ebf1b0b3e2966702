/*
 * Recognizes supported shader-source trees by file count and a combined SHA-256 of names and
 * contents, then rewrites their GLSL. TAA defines are set to 0, and in some composite and final
 * shaders direct texel fetches of depth and one color texture are rescaled from view size to
 * texture size.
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
import java.util.regex.Pattern;

public final class ComplementarySource {
    private ComplementarySource() {}

    /**
     * A tree's file count picks at most one expected hash; an unknown count is rejected before any
     * file is read.
     */
    private static final Map<Integer, String> SOURCE_SIGNATURES = Map.of(
            352, "47b4648d6271eca58bfe8313a137666ba3dc443b271024e283d9dab8329841f8",
            366, "9b17157d26b837d1902e19d256ac75825144d1063eaa99e2d6ef2fbf0cfff872",
            374, "fb9c53d5f7af643e31ed63d918a171748a1400cda9cb18c0706cd7c5176ce010",
            386, "67f1c7b2d22093e70e63bc48220c5e573b9bf8d1f95f0b807f4e6aecc738aac4",
            414, "305d921c8789f01b422b0c82f3cfe432c492137f55c344009f06d3b60cf2e3a2",
            483, "6c7bba9da012b06171582bddc5b2c1fffe8dccda2d87f2b5d30688f4e45f99c7",
            509, "795cc9d8b53c102a7b4e9a53f7aff72adaf5655f105081dcbf5bd7f8a7884ff1",
            580, "8bab46df13ac09db040aaadc9cc22cbf76a4203a559597c2d2a14c1366c6c10e");

    public static boolean matches(Path shaders) {
        return matches(shaders, SOURCE_SIGNATURES);
    }

    static boolean matches(Path shaders, Map<Integer, String> signatures) {
        try {
            var fullDigest = MessageDigest.getInstance("SHA-256");
            var fileDigest = MessageDigest.getInstance("SHA-256");
            try (var stream = Files.walk(shaders)) {
                // Relative, slash-normalized and sorted paths make the hash independent of root
                // location, OS separator and walk order.
                var files = stream.filter(Files::isRegularFile)
                        .map(shaders::relativize)
                        .map(path -> path.toString().replace('\\', '/'))
                        .filter(name -> name.matches(".*\\.(glsl|vsh|fsh|gsh|tcs|tes|csh|properties)$"))
                        .sorted()
                        .toList();
                var expected = signatures.get(files.size());
                if (expected == null) return false;
                for (var relative : files) {
                    // Each file adds its name, a zero byte, then the SHA-256 of its contents;
                    // digest() also resets fileDigest for the next file.
                    fullDigest.update(relative.getBytes(StandardCharsets.UTF_8));
                    fullDigest.update((byte) 0);
                    fullDigest.update(fileDigest.digest(Files.readAllBytes(shaders.resolve(relative))));
                }
                return expected.equals(HexFormat.of().formatHex(fullDigest.digest()));
            }
        } catch (IOException | NoSuchAlgorithmException ignored) {
            return false;
        }
    }

    public static List<String> temporal(List<String> lines) {
        // The value after TAA_DEFINE, TAA_JITTER or TAA_MODE becomes 0 and stops at whitespace or
        // a slash, so "#define TAA_MODE 1 // note" becomes "#define TAA_MODE 0 // note". With one
        // group, Java reads "$10" as group 1 followed by 0.
        return lines.stream().map(line -> line.replaceAll(
                "^(\\s*#define\\s+TAA_(?:DEFINE|JITTER|MODE)\\s+)[^\\s/]+", "$10")).toList();
    }

    public static List<String> temporal(String relativeName, List<String> lines) {
        List<String> jitterOnly = temporal(lines);
        // The name must start with a slash, as in "/world0/final.fsh"; other files get only the
        // define rewrite.
        if (!relativeName.matches("/world(?:0|1|-1)/(?:composite[6-9]|final)\\.fsh")) return jitterOnly;
        Pattern fetch = Pattern.compile("texelFetch\\((depthtex[01]|colortex6),\\s*(texelCoordM?),\\s*0\\)");
        return jitterOnly.stream().map(line -> fetch.matcher(line).replaceAll(match -> {
            var texture = match.group(1);
            var coordinate = match.group(2);
            var size = "textureSize(" + texture + ", 0)";
            // Adding 0.5 samples the texel centre: with a 960-wide texture and viewWidth 1920, x =
            // 1000 maps to int(1000.5 * 0.5) = 500, and clamping keeps results inside 0 to size -
            // 1.
            return "texelFetch(" + texture + ", clamp(ivec2((vec2(" + coordinate + ") + 0.5) * vec2(" + size
                    + ") / vec2(viewWidth, viewHeight)), ivec2(0), " + size + " - 1), 0)";
        })).toList();
    }
}
