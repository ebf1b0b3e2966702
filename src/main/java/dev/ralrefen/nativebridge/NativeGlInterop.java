/*
 * Declares native calls built around int ids for memory and semaphore objects, which take long
 * handles to import and int arrays to signal or wait on.
 */
package dev.ralrefen.nativebridge;

public final class NativeGlInterop {
    private NativeGlInterop() {}

    public static native byte[] deviceUuid();
    public static native int createMemory();
    public static native void dedicatedMemory(int memory, boolean color);
    public static native void importMemory(int memory, long handle, long size, boolean color);
    public static native void textureStorage(int texture, int width, int height, int color, int memory);
    public static native int createSemaphore();
    /**
     * The trailing underscore is needed because private is a reserved Java keyword.
     */
    public static native void importSemaphore(int semaphore, long handle, boolean private_);
    public static native void signal(int semaphore, int[] values);
    public static native void waitFor(int semaphore, int[] values);
    public static native void deleteMemory(int memory);
    public static native void deleteSemaphore(int semaphore);
}
