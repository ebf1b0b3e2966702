/*
 * Loads the frame-generation native library once per JVM and declares native calls with no Java
 * bodies, which throw UnsatisfiedLinkError if called before a library providing them is loaded.
 * load uses the path in the ralrefen.nativeLibrary property when it is set. Otherwise it copies
 * the JAR's Windows or Linux x86_64 library into a cache subdirectory named by the SHA-256 of its
 * bytes and loads it from there.
 */
package dev.ralrefen.nativebridge;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Locale;

public final class NativeFsr {
    /**
     * Read and written only inside the synchronized load, and set only after System.load returns,
     * so a failed attempt can be retried.
     */
    private static boolean loaded;
    private NativeFsr() {}
    public static synchronized void load(Path cache) throws IOException {
        if (loaded) return;
        String override = System.getProperty("ralrefen.nativeLibrary");
        if (override != null) System.load(Path.of(override).toAbsolutePath().toString());
        else {
            String os = System.getProperty("os.name").toLowerCase(Locale.ROOT), arch = System.getProperty("os.arch");
            if (!arch.equals("amd64") && !arch.equals("x86_64")) throw new IOException("Frame generation requires x86_64");
            String platform = os.contains("win") ? "windows-x86_64" : os.contains("linux") ? "linux-x86_64" : "unsupported";
            String file = os.contains("win") ? "ralrefen.dll" : "libmcfsr.so";
            try (InputStream input = NativeFsr.class.getResourceAsStream("/natives/" + platform + "/" + file)) {
                if (input == null) throw new IOException("This JAR has no frame-generation native library for " + platform);
                byte[] data = input.readAllBytes();
                String digest = digest(data); Path directory = cache.resolve(digest); Files.createDirectories(directory);
                Path target = directory.resolve(file);
                // A missing file, or one whose bytes no longer hash to the directory name, is
                // rewritten; a matching copy is reused as is.
                if (!Files.exists(target) || !digest(Files.readAllBytes(target)).equals(digest)) {
                    // The target is replaced only after all bytes are in the temp file; finally
                    // removes the temp if writing or moving fails.
                    Path temporary = Files.createTempFile(directory, "native-", ".part");
                    try {
                        Files.write(temporary, data);
                        Files.move(temporary, target, StandardCopyOption.REPLACE_EXISTING);
                    } finally {
                        Files.deleteIfExists(temporary);
                    }
                }
                System.load(target.toAbsolutePath().toString());
            }
        }
        loaded = true;
    }
    private static String digest(byte[] data) {
        // SHA-256 is required on every Java platform, so the AssertionError should never be
        // reached.
        try { return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(data)); }
        catch (NoSuchAlgorithmException e) { throw new AssertionError(e); }
    }
    public static native long create(byte[] version, int renderWidth, int renderHeight, int displayWidth, int displayHeight);
    public static native long[] image(long handle, int index);
    public static native long[] semaphores(long handle);
    public static native void releaseWin32Handle(long handle);
    public static native void releaseUnimportedHandle(long handle);
    public static native void dispatch(long handle, boolean reset, float deltaMs, float near, float far, float fov, long frameId);
    public static native void setJitter(long handle, float x, float y);
    public static native void destroy(long handle);
}
