/*
 * Tests the shader-pack matchers. ComplementarySource.matches takes a pack folder and a map of
 * known signatures, and it matches only when the signature of the pack's shader files equals the
 * entry. A non-shader file such as readme.txt is left out of the signature. Changing or renaming
 * any shader file makes the match fail. Every matcher is also checked to return false for a pack
 * it does not know and for a folder that does not exist.
 */
package dev.ralrefen.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ShaderPackSourceTest {
    @TempDir
    Path pack;

    private void write(String name, String text) throws Exception {
        // Parent folders are created first so that nested names such as world0/final.fsh can be
        // written.
        Files.createDirectories(pack.resolve(name).getParent());
        Files.writeString(pack.resolve(name), text);
    }

    /** The signature of a pack: each sorted shader file name, a zero byte, then the file's SHA-256. */
    private static String signature(Map<String, String> files) throws Exception {
        var all = MessageDigest.getInstance("SHA-256");
        // Names are sorted because Map.of has no defined iteration order, and the signature must
        // not depend on it.
        for (var name : files.keySet().stream().sorted().toList()) {
            all.update(name.getBytes(StandardCharsets.UTF_8));
            all.update((byte) 0);
            // Each file gets its own fresh digest, whose bytes feed the outer digest after the
            // name and its zero separator.
            all.update(MessageDigest.getInstance("SHA-256").digest(files.get(name).getBytes(StandardCharsets.UTF_8)));
        }
        return HexFormat.of().formatHex(all.digest());
    }

    @Test
    void packMatchesOnlyWithItsExactShaderFiles() throws Exception {
        var shaders = Map.of("world0/final.fsh", "void main() {}\n", "lib/common.glsl", "#define TAA\n", "shaders.properties", "");
        for (var file : shaders.entrySet()) write(file.getKey(), file.getValue());
        write("readme.txt", "not a shader file");
        // The key 3 equals the number of shader files written; readme.txt is not counted, yet the
        // pack still matches.
        var known = Map.of(3, signature(shaders));
        assertTrue(ComplementarySource.matches(pack, known));
        write("lib/common.glsl", "#define TAA 1\n");
        assertFalse(ComplementarySource.matches(pack, known), "changed file");
        // The content is restored so that only the rename below differs from the known signature.
        write("lib/common.glsl", "#define TAA\n");
        Files.move(pack.resolve("world0/final.fsh"), pack.resolve("world0/composite.fsh"));
        assertFalse(ComplementarySource.matches(pack, known), "renamed file");
    }

    @Test
    void everyPackMatcherRefusesAnUnknownPackOrAMissingFolder() throws Exception {
        write("world0/final.fsh", "void main() {}\n");
        // Each matcher's one-argument matches is used as a Predicate over the folder path.
        List<Predicate<Path>> matchers = List.of(BlissSource::matches, ComplementarySource::matches, FinalSceneSource::matches,
                MakeUpSource::matches, NostalgiaSource::matches, PhotonSource::matches, PotatoSource::matches,
                SdvSource::matches, SildurSource::matches, SolasSource::matches);
        for (var matcher : matchers) {
            // One lone shader file matches no known pack, and a missing folder must give false
            // rather than throw, because an exception would fail the test.
            assertFalse(matcher.test(pack));
            assertFalse(matcher.test(pack.resolve("missing")));
        }
    }
}
