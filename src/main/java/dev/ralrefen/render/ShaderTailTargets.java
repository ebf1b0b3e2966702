/*
 * Allocates two display-sized, fully mipmapped texture pairs for composite buffers 2 and 3, plus
 * one framebuffer that attaches whichever side of each pair a draw writes. Each frame calls
 * beginFrame first, then bind before each draw and mipmaps afterwards. The alternate-buffer sets
 * choose main or alt for each buffer. Only buffer 2 keeps state between calls: the side last
 * written, which beginFrame copies into the side to be read when the two differ.
 */
package dev.ralrefen.render;

import java.util.Set;

import static org.lwjgl.opengl.GL45C.*;

/**
 * Display-sized render targets for composite buffers 2 and 3.
 *
 * <p>Each buffer has two alternating images, selected per draw by the alternate-buffer sets.
 */
final class ShaderTailTargets implements AutoCloseable {
  private final RenderSize size;
  /**
   * Indexed as [buffer - 2][0 for main, 1 for alt]. Entries stay 0 until created, and close relies
   * on that after a failed constructor.
   */
  private final int[][] images = new int[2][2];
  private final int framebuffer;
  /**
   * Stays null until bind first attaches buffer 2, so beginFrame never copies before buffer 2 has
   * been written.
   */
  private Boolean lastWritten2Alt;

  ShaderTailTargets(RenderSize size, int original2, int original3) {
    this.size = size;
    framebuffer = glCreateFramebuffers();
    try {
      int[] originals = {original2, original3};
      for (int buffer = 0; buffer < 2; buffer++) {
        int format = glGetTextureLevelParameteri(originals[buffer], 0, GL_TEXTURE_INTERNAL_FORMAT);
        // Gives a full mip chain of floor(log2(larger side)) + 1 levels. For 1920x1080, 1920 has
        // 21 leading zeros, which gives 11 levels down to 1 pixel.
        int levels = 32 - Integer.numberOfLeadingZeros(Math.max(size.displayWidth(), size.displayHeight()));
        for (int side = 0; side < 2; side++) {
          int image = images[buffer][side] = glCreateTextures(GL_TEXTURE_2D);
          glTextureStorage2D(image, levels, format, size.displayWidth(), size.displayHeight());
          glTextureParameteri(image, GL_TEXTURE_MIN_FILTER, GL_LINEAR);
          glTextureParameteri(image, GL_TEXTURE_MAG_FILTER, glGetTextureParameteri(originals[buffer], GL_TEXTURE_MAG_FILTER));
          glTextureParameteri(image, GL_TEXTURE_WRAP_S, GL_CLAMP_TO_EDGE);
          glTextureParameteri(image, GL_TEXTURE_WRAP_T, GL_CLAMP_TO_EDGE);
          // Clears level 0 only, so a read before the first write sees zeros.
          glClearTexImage(image, 0, GL_RGBA, GL_FLOAT, new float[] {0, 0, 0, 0});
        }
      }
    } catch (RuntimeException | LinkageError e) {
      close();
      throw e;
    }
  }

  int image(int buffer, boolean alt) {
    // Only buffers 2 and 3 are valid; any other number falls outside the array.
    return images[buffer - 2][alt ? 1 : 0];
  }

  /** Copies buffer 2's last written image into the image read this frame when they differ. */
  void beginFrame(Set<Integer> readsFromAlt) {
    boolean readAlt = readsFromAlt.contains(2);
    // For example, if the last bind wrote buffer 2's alt side and this frame reads main, the alt
    // image is copied onto main at level 0.
    if (lastWritten2Alt != null && readAlt != lastWritten2Alt) {
      glCopyImageSubData(image(2, lastWritten2Alt), GL_TEXTURE_2D, 0, 0, 0, 0,
          image(2, readAlt), GL_TEXTURE_2D, 0, 0, 0, 0,
          size.displayWidth(), size.displayHeight(), 1);
    }
  }

  /** Attaches exactly the selected logical targets and binds the framebuffer for drawing. */
  void bind(int[] drawBuffers, Set<Integer> writesToAlt) {
    int[] attachments = new int[drawBuffers.length];
    // Detaches both slots first, so an attachment from the previous bind cannot linger when fewer
    // draw buffers are used.
    for (int i = 0; i < 2; i++) {
      glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0 + i, 0, 0);
    }
    for (int i = 0; i < drawBuffers.length; i++) {
      int logical = drawBuffers[i];
      if (logical != 2 && logical != 3) {
        throw new IllegalStateException("Unvalidated shader tail draw buffer " + logical);
      }
      glNamedFramebufferTexture(framebuffer, GL_COLOR_ATTACHMENT0 + i,
          image(logical, writesToAlt.contains(logical)), 0);
      if (logical == 2) {
        lastWritten2Alt = writesToAlt.contains(2);
      }
      attachments[i] = GL_COLOR_ATTACHMENT0 + i;
    }
    glNamedFramebufferDrawBuffers(framebuffer, attachments);
    if (glCheckNamedFramebufferStatus(framebuffer, GL_FRAMEBUFFER) != GL_FRAMEBUFFER_COMPLETE) {
      throw new IllegalStateException("Incomplete shader tail framebuffer");
    }
    glBindFramebuffer(GL_DRAW_FRAMEBUFFER, framebuffer);
    glViewport(0, 0, size.displayWidth(), size.displayHeight());
  }

  void mipmaps(Set<Integer> buffers, Set<Integer> readsFromAlt) {
    for (int buffer : buffers) {
      if (buffer != 2 && buffer != 3) {
        throw new IllegalStateException("Unvalidated shader tail mipmap buffer " + buffer);
      }
      // Regenerates mipmaps on the side being read, so this must run after the draws that filled
      // level 0.
      glGenerateTextureMipmap(image(buffer, readsFromAlt.contains(buffer)));
    }
  }

  @Override
  public void close() {
    for (int[] pair : images) {
      glDeleteTextures(pair);
    }
    glDeleteFramebuffers(framebuffer);
  }
}
