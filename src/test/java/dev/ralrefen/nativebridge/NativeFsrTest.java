/*
 * Checks how NativeFsr.load finds its native library. The library is either copied from the class
 * path's natives folder into a cache folder named by its SHA-256, or taken straight from the
 * ralrefen.nativeLibrary property. The bytes copied and loaded are the JDK's syslookup library,
 * and /proc/self/maps shows whether the process really mapped the file. Each loader copy sees only
 * the given folders plus NativeFsr's code location.
 */
package dev.ralrefen.nativebridge;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Each case loads NativeFsr through its own class loader, so its once-per-JVM flag starts clear.
 * The library used is a small real one that ships with every Linux JDK.
 */
class NativeFsrTest {
    /**
     * mapLibraryName gives the platform file name, so on Linux this is libsyslookup.so in the
     * JDK's lib folder.
     */
    private static final Path REAL_LIBRARY = Path.of(System.getProperty("java.home"), "lib", System.mapLibraryName("syslookup"));
    private static final boolean X86_64 = List.of("amd64", "x86_64").contains(System.getProperty("os.arch"));

    @TempDir
    Path temp;

    @AfterEach
    void clearProperty() {
        // Cleared after every case, so a property path cannot leak into a case that expects the
        // bundled library.
        System.clearProperty("ralrefen.nativeLibrary");
    }

    /** NativeFsr.load of a fresh copy of the class whose class path also holds the given folders. */
    private static Loader loader(Path... resources) throws Exception {
        var urls = new URL[resources.length + 1];
        for (int i = 0; i < resources.length; i++) urls[i] = resources[i].toUri().toURL();
        // NativeFsr's classes come after the resource folders, and the parent is the platform
        // loader, so this loader defines its own copy of the class.
        urls[resources.length] = NativeFsr.class.getProtectionDomain().getCodeSource().getLocation();
        var load = Class.forName(NativeFsr.class.getName(), true, new URLClassLoader(urls, ClassLoader.getPlatformClassLoader()))
                .getMethod("load", Path.class);
        return cache -> {
            try {
                load.invoke(null, cache);
            } catch (InvocationTargetException e) {
                // Unwraps the reflective wrapper so callers see the error that load itself threw,
                // such as UnsatisfiedLinkError.
                throw e.getCause();
            }
        };
    }

    private interface Loader {
        void load(Path cache) throws Throwable;
    }

    /** Whether the process has the file mapped, that is, loaded as a shared library. */
    private static boolean mapped(Path library) throws IOException {
        // toRealPath resolves links so the path is compared in the resolved form that the maps
        // file lists.
        return Files.readString(Path.of("/proc/self/maps")).contains(library.toRealPath().toString());
    }

    /** A class path folder holding the real library as the bundled one; returns the SHA-256 cache folder. */
    private Path bundle(Path resources, Path cache) throws Exception {
        byte[] library = Files.readAllBytes(REAL_LIBRARY);
        Files.createDirectories(resources.resolve("natives/linux-x86_64"));
        Files.write(resources.resolve("natives/linux-x86_64/libmcfsr.so"), library);
        // The expected folder is the lowercase hex SHA-256 of the library bytes.
        return cache.resolve(HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(library)));
    }

    @Test
    void bundledLibraryIsExtractedIntoItsSha256FolderAndLoaded() throws Throwable {
        // Bundling writes the linux-x86_64 folder, so this case needs x86_64 and the JDK's library
        // file.
        assumeTrue(X86_64 && Files.isRegularFile(REAL_LIBRARY));
        Path resources = temp.resolve("resources"), cache = temp.resolve("cache"), folder = bundle(resources, cache);
        loader(resources).load(cache);
        assertArrayEquals(Files.readAllBytes(REAL_LIBRARY), Files.readAllBytes(folder.resolve("libmcfsr.so")));
        assertTrue(mapped(folder.resolve("libmcfsr.so")));
        try (var files = Files.list(folder)) {
            // The folder must hold only the final file, so nothing written on the way remains.
            assertEquals(List.of(folder.resolve("libmcfsr.so")), files.toList(), "no partial file is left");
        }
    }

    @Test
    void damagedCachedCopyIsRewrittenBeforeLoading() throws Throwable {
        assumeTrue(X86_64 && Files.isRegularFile(REAL_LIBRARY));
        Path resources = temp.resolve("resources"), cache = temp.resolve("cache"), folder = bundle(resources, cache);
        Files.createDirectories(folder);
        // A short wrong file sits at the cached path; load must replace it with the bundled bytes
        // before loading.
        Files.write(folder.resolve("libmcfsr.so"), new byte[] {0x7f, 'E', 'L', 'F'});
        loader(resources).load(cache);
        assertArrayEquals(Files.readAllBytes(REAL_LIBRARY), Files.readAllBytes(folder.resolve("libmcfsr.so")));
    }

    @Test
    void propertyPathIsLoadedAsGivenAndAFailedLoadCanBeRetried() throws Throwable {
        assumeTrue(Files.isRegularFile(REAL_LIBRARY));
        Path cache = temp.resolve("cache"), library = Files.copy(REAL_LIBRARY, temp.resolve("given.so"));
        // No resource folders are given, and the same loader copy serves both attempts, so the
        // retry runs in the class that already failed once.
        var fsr = loader();
        System.setProperty("ralrefen.nativeLibrary", temp.resolve("absent.so").toString());
        // A missing file fails with UnsatisfiedLinkError and must leave load able to run again.
        assertThrows(UnsatisfiedLinkError.class, () -> fsr.load(cache));
        System.setProperty("ralrefen.nativeLibrary", library.toString());
        fsr.load(cache);
        assertTrue(mapped(library));
        assertFalse(Files.exists(cache), "the cache is not used");
    }

    @Test
    void missingBundledLibraryIsReported() {
        var error = assertThrows(IOException.class, () -> loader(temp).load(temp.resolve("cache")));
        // With no bundled file, the message names the missing linux-x86_64 library on x86_64 and
        // states the architecture requirement elsewhere.
        assertEquals(X86_64 ? "This JAR has no frame-generation native library for linux-x86_64" : "Frame generation requires x86_64",
                error.getMessage());
    }
}
