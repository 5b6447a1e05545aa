// Stand-in for Minecraft's Window (class_1041): a GLFW window with an OpenGL 3.3 core context, its size and GUI scale.
package net.minecraft;

import org.lwjgl.glfw.GLFW;
import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.opengl.GL;

/** Hidden unless -Dstandin.visible=true. */
public class class_1041 {
    private final long handle;
    private final int width, height;
    /**
     * The GUI scale is fixed at 2, whereas the game's window derives it from the GUI scale option
     * and the window size; an 853-pixel-wide window gives method_4486 = ceil(426.5) = 427.
     */
    private final double guiScale = 2;

    public class_1041(int width, int height) {
        GLFWErrorCallback.createPrint(System.err).set();
        if (!GLFW.glfwInit()) throw new IllegalStateException("GLFW could not start (no display?)");
        GLFW.glfwDefaultWindowHints();
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, Boolean.getBoolean("standin.visible") ? GLFW.GLFW_TRUE : GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_RESIZABLE, GLFW.GLFW_FALSE);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 3);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_PROFILE, GLFW.GLFW_OPENGL_CORE_PROFILE);
        GLFW.glfwWindowHint(GLFW.GLFW_OPENGL_FORWARD_COMPAT, GLFW.GLFW_TRUE);
        handle = GLFW.glfwCreateWindow(width, height, "Minecraft stand-in", 0, 0);
        if (handle == 0) throw new IllegalStateException("No OpenGL 3.3 core context");
        GLFW.glfwMakeContextCurrent(handle);
        GLFW.glfwSwapInterval(0);
        GL.createCapabilities();
        this.width = width;
        this.height = height;
    }

    public int method_4489() { return width; }
    public int method_4506() { return height; }
    public int method_4486() { return (int) Math.ceil(width / guiScale); }
    public int method_4502() { return (int) Math.ceil(height / guiScale); }

    void swap() {
        GLFW.glfwSwapBuffers(handle);
        GLFW.glfwPollEvents();
    }

    void close() {
        GLFW.glfwDestroyWindow(handle);
        GLFW.glfwTerminate();
    }
}
