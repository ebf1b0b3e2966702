package dev.ralrefen.nativebridge;

/**
 * JNI calls that run on the caller's Vulkan device and queue. Operations take the raw VkImage
 * handles of the renderer's textures.
 */
public final class NativeVulkan {
    private NativeVulkan() {}
    /**
     * Returns a handle that must be released with destroy.
     */
    public static native long create(long physicalDevice, long device, long queue, int queueFamilyIndex, int renderWidth, int renderHeight, int displayWidth, int displayHeight);
    public static native void enableFrameGeneration(long handle);
    public static native void setJitter(long handle, float x, float y);
    public static native void prepare(long handle, long color, long depth, float[] inverseCurrent, float[] previous, boolean reset);
    public static native void protectOverlays(long handle, long color, long handDepth);
    public static native void upscale(long handle, long source, long output, float sharpness);
    public static native void dispatch(long handle, long scene, boolean reset, float deltaMs, float near, float far, float fov, long frameId);
    public static native void compositeHud(long handle, long withUi, long output);
    public static native void destroy(long handle);
}
