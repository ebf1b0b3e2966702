/*
 * Wraps a four-texture frame-generation set of shared images and runs the native FSR dispatch
 * inside its GL-to-Vulkan hand-off, first sending the jitter stored by jitter().
 */
package dev.ralrefen.render;

import dev.ralrefen.nativebridge.NativeFsr;

import java.io.IOException;
import java.nio.file.Path;

/** Four images shared between OpenGL and Vulkan for FSR frame generation. */
final class SharedFrameGeneration implements AutoCloseable {
  private final SharedFsrImages images;
  private float jitterX;
  private float jitterY;
  private boolean jitterUsed;

  SharedFrameGeneration(RenderSize size, Path cache) throws IOException {
    images = new SharedFsrImages(size, cache, false);
  }

  int texture(int slot) {
    return images.texture(slot);
  }

  void jitter(float x, float y) {
    jitterX = x;
    jitterY = y;
  }

  void dispatch(boolean reset, float deltaMs, float near, float far, float fov, long frameId) {
    images.submit(() -> {
      // Zero jitter is not sent until some nonzero value has been sent once. After that, every
      // dispatch sends it, so a later return to zero still reaches the native context.
      if (jitterUsed || jitterX != 0 || jitterY != 0) {
        NativeFsr.setJitter(images.context(), jitterX, jitterY);
        jitterUsed = true;
      }
      NativeFsr.dispatch(images.context(), reset, deltaMs, near, far, fov, frameId);
    });
  }

  @Override
  public void close() {
    images.close();
  }
}
