/*
 * Creates a native FSR context for the device OpenGL reports, then imports each Vulkan image's
 * memory as an OpenGL texture. It also imports two Vulkan semaphores that pass the images between
 * the two APIs. The constructor ends with OpenGL owning the images. submit signals Vulkan, runs
 * the native dispatch and queues a wait to take them back, so GL and native work on the images are
 * ordered. Kind chooses the native bridge for every create, image, semaphore and destroy call, and
 * sets the count: four textures for frame generation, six for FSR2 or FSR3.
 */
package dev.ralrefen.render;

import dev.ralrefen.nativebridge.NativeFsr;
import dev.ralrefen.nativebridge.NativeFsr2;
import dev.ralrefen.nativebridge.NativeFsr3;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Path;
import java.util.Arrays;

import org.lwjgl.opengl.EXTMemoryObject;
import org.lwjgl.opengl.EXTMemoryObjectFD;
import org.lwjgl.opengl.EXTMemoryObjectWin32;
import org.lwjgl.opengl.EXTSemaphore;
import org.lwjgl.opengl.EXTSemaphoreFD;
import org.lwjgl.opengl.EXTSemaphoreWin32;
import org.lwjgl.opengl.GL;
import org.lwjgl.system.MemoryStack;
import org.lwjgl.system.Platform;

import static org.lwjgl.opengl.GL45C.*;

/** OpenGL textures backed by Vulkan images, with semaphore-based ownership transfer. */
final class SharedFsrImages implements AutoCloseable {
  private static final int[] NO_BUFFERS = new int[0];

  /**
   * GL texture names, indexed by native image slot; an entry stays 0 where creation never
   * happened.
   */
  final int[] textures;
  private enum Kind { FRAME_GENERATION, FSR2, FSR3 }

  private final int[] memories;
  /**
   * Every image is passed to both semaphore calls in the shader-read-only layout.
   */
  private final int[] layouts;
  private final Kind kind;
  private long context;
  private int toVk;
  private int fromVk;
  /**
   * Guards submit. It is true only from a successful acquire until the next signal.
   */
  private boolean ownedByGl;

  SharedFsrImages(RenderSize size, Path cache, boolean temporal) throws IOException {
    this(size, cache, temporal ? Kind.FSR2 : Kind.FRAME_GENERATION);
  }

  SharedFsrImages(RenderSize size, Path cache, UpscalingMethod method) throws IOException {
    this(size, cache, temporalKind(method));
  }

  private static Kind temporalKind(UpscalingMethod method) {
    if (method == UpscalingMethod.FSR2_1) return Kind.FSR2;
    if (method == UpscalingMethod.FSR3_1_5) return Kind.FSR3;
    throw new IllegalArgumentException("Unsupported temporal upscaler: " + method);
  }

  private SharedFsrImages(RenderSize size, Path cache, Kind kind) throws IOException {
    this.kind = kind;
    textures = new int[kind == Kind.FRAME_GENERATION ? 4 : 6];
    memories = new int[textures.length];
    layouts = new int[textures.length];
    Arrays.fill(layouts, EXTSemaphore.GL_LAYOUT_SHADER_READ_ONLY_EXT);
    var caps = GL.getCapabilities();
    boolean windows = Platform.get() == Platform.WINDOWS;
    // Requires the memory-object and semaphore extensions plus the Win32 or FD variants for the
    // running platform. If they are missing, no native library is loaded.
    if (!caps.GL_EXT_memory_object || !caps.GL_EXT_semaphore ||
        (windows ? !caps.GL_EXT_memory_object_win32 || !caps.GL_EXT_semaphore_win32 :
            !caps.GL_EXT_memory_object_fd || !caps.GL_EXT_semaphore_fd)) {
      throw new IOException("The driver lacks OpenGL/Vulkan external-memory or semaphore support");
    }

    NativeFsr.load(cache);
    try {
      if (kind == Kind.FSR3) TemporalUpscaler.requireFsr315();
      byte[] uuid = new byte[16];
      try (var stack = MemoryStack.stackPush()) {
        ByteBuffer data = stack.malloc(16);
        EXTMemoryObject.glGetUnsignedBytei_vEXT(EXTMemoryObject.GL_DEVICE_UUID_EXT, 0, data);
        data.get(uuid);
      }
      // The native context is created for the device identified by OpenGL's device UUID.
      context = kind == Kind.FSR3
          ? NativeFsr3.create(uuid, size.renderWidth(), size.renderHeight(),
          size.displayWidth(), size.displayHeight())
          : kind == Kind.FSR2
          ? NativeFsr2.create(uuid, size.renderWidth(), size.renderHeight(),
          size.displayWidth(), size.displayHeight())
          : NativeFsr.create(uuid, size.renderWidth(), size.renderHeight(),
          size.displayWidth(), size.displayHeight());
      // Each native descriptor holds the handle at [0], the allocation size at [1], width at [2],
      // height at [3] and internal format at [4], as the import and storage calls below use them.
      for (int i = 0; i < textures.length; i++) {
        long[] image = kind == Kind.FSR3 ? NativeFsr3.image(context, i)
            : kind == Kind.FSR2 ? NativeFsr2.image(context, i) : NativeFsr.image(context, i);
        boolean imported = false;
        try {
          memories[i] = EXTMemoryObject.glCreateMemoryObjectsEXT();
          EXTMemoryObject.glMemoryObjectParameteriEXT(memories[i], EXTMemoryObject.GL_DEDICATED_MEMORY_OBJECT_EXT, GL_TRUE);
          if (windows) {
            EXTMemoryObjectWin32.glImportMemoryWin32HandleEXT(memories[i], image[1],
                EXTMemoryObjectWin32.GL_HANDLE_TYPE_OPAQUE_WIN32_EXT, image[0]);
          } else {
            EXTMemoryObjectFD.glImportMemoryFdEXT(memories[i], image[1], EXTMemoryObjectFD.GL_HANDLE_TYPE_OPAQUE_FD_EXT,
                Math.toIntExact(image[0]));
          }
          check("importing Vulkan image memory");
          imported = true;
          textures[i] = glCreateTextures(GL_TEXTURE_2D);
          glTextureParameteri(textures[i], EXTMemoryObject.GL_TEXTURE_TILING_EXT, EXTMemoryObject.GL_OPTIMAL_TILING_EXT);
          // Allocates one level from the imported memory at offset 0; the tiling parameter has to
          // be set before this call.
          EXTMemoryObject.glTextureStorageMem2DEXT(textures[i], 1, (int) image[4], (int) image[2], (int) image[3],
              memories[i], 0);
          glTextureParameteri(textures[i], GL_TEXTURE_MIN_FILTER, GL_NEAREST);
          glTextureParameteri(textures[i], GL_TEXTURE_MAG_FILTER, GL_NEAREST);
          check("binding Vulkan image memory");
        } finally {
          // An imported Win32 handle still belongs to the caller, so it is always released. An
          // imported file descriptor passes to OpenGL, so only an unimported one is released here.
          if (windows) NativeFsr.releaseWin32Handle(image[0]);
          else if (!imported) NativeFsr.releaseUnimportedHandle(image[0]);
        }
      }

      long[] handles = kind == Kind.FSR3 ? NativeFsr3.semaphores(context)
          : kind == Kind.FSR2 ? NativeFsr2.semaphores(context) : NativeFsr.semaphores(context);
      // If the first semaphore import fails, the second handle never reaches importSemaphore, so
      // it is released here before rethrowing.
      try {
        toVk = importSemaphore(handles[0], windows);
      } catch (RuntimeException | Error e) {
        if (windows) NativeFsr.releaseWin32Handle(handles[1]);
        else NativeFsr.releaseUnimportedHandle(handles[1]);
        throw e;
      }
      fromVk = importSemaphore(handles[1], windows);
      // Takes initial ownership so that the first submit passes its check.
      acquire();
    } catch (RuntimeException | Error e) {
      // close copes with a partial build, because every name not yet created is still 0.
      close();
      throw e;
    }
  }

  /**
   * Imports a Vulkan semaphore handle. Windows handles are always released afterwards; POSIX
   * descriptors are released only when the import failed.
   */
  private static int importSemaphore(long handle, boolean windows) {
    // The semaphore name is deleted again if the import or its error check fails, so only a
    // successfully imported name is returned.
    int semaphore = EXTSemaphore.glGenSemaphoresEXT();
    boolean imported = false;
    try {
      if (windows) {
        EXTSemaphoreWin32.glImportSemaphoreWin32HandleEXT(semaphore, EXTMemoryObjectWin32.GL_HANDLE_TYPE_OPAQUE_WIN32_EXT, handle);
      } else {
        EXTSemaphoreFD.glImportSemaphoreFdEXT(semaphore, EXTMemoryObjectFD.GL_HANDLE_TYPE_OPAQUE_FD_EXT, Math.toIntExact(handle));
      }
      check("importing Vulkan semaphore");
      imported = true;
      return semaphore;
    } finally {
      if (windows) {
        NativeFsr.releaseWin32Handle(handle);
      } else if (!imported) {
        NativeFsr.releaseUnimportedHandle(handle);
      }
      if (!imported) {
        EXTSemaphore.glDeleteSemaphoresEXT(semaphore);
      }
    }
  }

  int texture(int slot) {
    return textures[slot];
  }

  long context() {
    return context;
  }

  /** Releases GL ownership, lets Vulkan run, then waits until GL may access the images again. */
  void submit(Runnable dispatch) {
    if (!ownedByGl) throw new IllegalStateException("Shared images are not owned by OpenGL");
    // Hands every texture to Vulkan in the layouts given. glFlush submits the signal before the
    // native side waits on it.
    EXTSemaphore.glSignalSemaphoreEXT(toVk, NO_BUFFERS, textures, layouts);
    glFlush();
    ownedByGl = false;
    dispatch.run();
    // If dispatch throws, acquire never runs and ownedByGl stays false, so every later submit
    // fails.
    acquire();
  }

  private void acquire() {
    // Queues a GPU-side wait on fromVk that later GL commands touching the textures must respect.
    EXTSemaphore.glWaitSemaphoreEXT(fromVk, NO_BUFFERS, textures, layouts);
    check("acquiring shared FSR images");
    ownedByGl = true;
  }

  private static void check(String operation) {
    // Reads only the oldest pending error flag. Any error becomes an IllegalStateException naming
    // the operation and the hex code.
    int error = glGetError();
    if (error != GL_NO_ERROR) {
      throw new IllegalStateException(operation + ": OpenGL error 0x" + Integer.toHexString(error));
    }
  }

  @Override
  public void close() {
    // Waits for all GL work to finish before deleting names the GPU may still be using.
    glFinish();
    for (int i = 0; i < textures.length; i++) {
      glDeleteTextures(textures[i]);
      if (memories[i] != 0) EXTMemoryObject.glDeleteMemoryObjectsEXT(memories[i]);
      memories[i] = textures[i] = 0;
    }
    if (toVk != 0) EXTSemaphore.glDeleteSemaphoresEXT(toVk);
    if (fromVk != 0) EXTSemaphore.glDeleteSemaphoresEXT(fromVk);
    toVk = fromVk = 0;
    // The context is destroyed only after the GL objects that wrap its images and semaphores.
    if (context != 0) {
      if (kind == Kind.FSR3) NativeFsr3.destroy(context);
      else if (kind == Kind.FSR2) NativeFsr2.destroy(context);
      else NativeFsr.destroy(context);
      context = 0;
    }
  }
}
