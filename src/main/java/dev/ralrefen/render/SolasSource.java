/*
 * Recognises one exact Solas shader pack by content hashes and rewrites its expanded shader lines
 * so the pack's own TAA jitter and history blend give way to the temporal upscaler. matches must
 * succeed before temporal is used, because the replacements are literal line matches against that
 * known source.
 */
package dev.ralrefen.render;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

/**
 * Compatibility patches for the Solas shader pack when temporal FSR owns jitter.
 *
 * @implNote Only a pack whose sources and {@code voxy.json} match the known hashes is accepted;
 *           any mismatch or read failure reports no match.
 */
final class SolasSource {
    private SolasSource() {
    }

    /**
     * Both checks must pass. sha256 returns null when voxy.json cannot be read, and equals on null
     * is false, so a missing file reports no match.
     */
    static boolean matches(Path shaders) {
        return ComplementarySource.matches(shaders, Map.of(374,
                "dc810c0237e813a9332dbbbddd93be7af94badbf8970a15248a0e514ce0b7050"))
                && "a6a48f5fbf50541e4b2f3ba6c8e84d7f18711e4add8ffc04b61bd2c638ba07ec"
                        .equals(sha256(shaders.resolve("voxy.json")));
    }

    static List<String> temporal(List<String> expanded) {
        // Lines are compared after trimming, so indentation does not affect matching, but a
        // replaced line loses its indentation; a line differing by one character passes through
        // unchanged.
        return expanded.stream().map(line -> switch (line.trim()) {
            case "gl_Position.xy = TAAJitter(gl_Position.xy, gl_Position.w);" ->
                    "// RALREFEN supplies raster jitter.";
            case "previousColor = TemporalAA(color, previousColor.r, z1);" ->
                    "previousColor = vec4(previousColor.r, color);";
            // The full matrix product uses every element of the inverse, while the iProjDiag form
            // keeps only the diagonal and last column.
            case "vec4 NDC = iProjDiag * p3.xyzz + gbufferProjectionInverse[3];" ->
                    "vec4 NDC = gbufferProjectionInverse * vec4(p3, 1.0);";
            case "viewPos = iProjDiag * pos.xyzz + gbufferProjectionInverse[3];" ->
                    "viewPos = gbufferProjectionInverse * vec4(pos, 1.0);";
            case "viewPos = iProjDiag * pos.xyzz + dhProjectionInverse[3];" ->
                    "viewPos = dhProjectionInverse * vec4(pos, 1.0);";
            case "vec4 NDC = iProjDiag * p3.xyzz + vxProjInv[3];" ->
                    "vec4 NDC = vxProjInv * vec4(p3, 1.0);";
            default -> line;
        }).toList();
    }

    private static String sha256(Path path) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(path));
            return HexFormat.of().formatHex(digest);
        } catch (IOException | NoSuchAlgorithmException exception) {
            return null;
        }
    }
}
