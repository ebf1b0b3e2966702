/*
 * Opens a hidden GLFW window with an OpenGL 4.5 core context current on the constructing thread.
 * Its static helpers create, fill, write and read textures through direct-state-access calls.
 * These helpers need that context to be current, so tests construct the class before any GL work
 * and close it afterwards. close destroys the window and shuts GLFW down.
 */
package dev.ralrefen.render;

import static org.lwjgl.glfw.GLFW.*;
import static org.lwjgl.opengl.GL45C.*;

import org.lwjgl.opengl.GL;

/** A hidden window with an OpenGL 4.5 core context current on this thread, and texture helpers. */
final class GlTestContext implements AutoCloseable {
    private final long window;

    GlTestContext() {
        // GLFW has to be initialised before any hint or window call.
        if (!glfwInit()) throw new IllegalStateException("GLFW could not start");
        glfwDefaultWindowHints();
        glfwWindowHint(GLFW_VISIBLE, GLFW_FALSE);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MAJOR, 4);
        glfwWindowHint(GLFW_CONTEXT_VERSION_MINOR, 5);
        glfwWindowHint(GLFW_OPENGL_PROFILE, GLFW_OPENGL_CORE_PROFILE);
        // The size hardly matters because the window stays hidden; creation returns 0 when no 4.5
        // core context is available.
        window = glfwCreateWindow(16, 16, "GL test", 0L, 0L);
        if (window == 0L) throw new IllegalStateException("No OpenGL 4.5 core context");
        glfwMakeContextCurrent(window);
        // This loads the GL function pointers for the current context; any GL call before it would
        // fail.
        GL.createCapabilities();
    }

    /** A texture filled with one RGBA value, or with width * height RGBA values row by row. */
    static int texture(int format, int width, int height, float... rgba) {
        // Storage comes from FsrUpscaler.texture. Exactly four values clear every texel to one
        // colour; otherwise the array must hold width * height * 4 floats.
        int id = FsrUpscaler.texture(format, width, height);
        if (rgba.length == 4) glClearTexImage(id, 0, GL_RGBA, GL_FLOAT, rgba);
        else glTextureSubImage2D(id, 0, 0, 0, width, height, GL_RGBA, GL_FLOAT, rgba);
        return id;
    }

    static void set(int texture, int x, int y, float... rgba) {
        glTextureSubImage2D(texture, 0, x, y, 1, 1, GL_RGBA, GL_FLOAT, rgba);
    }

    static float[] pixel(int texture, int x, int y) {
        float[] rgba = new float[4];
        // This reads a 1x1x1 region of level 0 as float RGBA. For one- or two-channel formats, GL
        // fills the missing green and blue with 0 and alpha with 1.
        glGetTextureSubImage(texture, 0, x, y, 0, 1, 1, 1, GL_RGBA, GL_FLOAT, rgba);
        return rgba;
    }

    @Override
    public void close() {
        // The window is destroyed before glfwTerminate.
        glfwDestroyWindow(window);
        glfwTerminate();
    }
}
