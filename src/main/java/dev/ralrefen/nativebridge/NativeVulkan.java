package dev.ralrefen.nativebridge;

/**
 * JNI calls that run on the caller's Vulkan objects. Operations take a command buffer and a
 * timeline value to order the work.
 */
public final class NativeVulkan {
    private NativeVulkan() {}
    /**
     * Returns a handle that must be released with destroy.
     */
    public static native long create(long instance, long physicalDevice, long device, int algorithm, int mode, int width, int height, int color);
    public static native void enableFrameGeneration(long handle);
    public static native void setJitter(long handle, float x, float y);
    public static native void prepare(long handle, long command, long timelineValue, float[] projection, float[] modelView, boolean reset);
    public static native void protectOverlays(long handle, long command, long timelineValue);
    public static native void upscale(long handle, long command, long timelineValue, float frameTime);
    public static native void dispatch(long handle, long command, boolean reset, float motionX, float motionY, float frameTime, float sharpness, long timelineValue);
    public static native void compositeHud(long handle, long command, long hud);
    public static native void destroy(long handle);
}
