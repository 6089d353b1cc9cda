/*
 * Stand-in for a game on LWJGL 3 that a launcher starts with the window-bridge agent (013_gg) as
 * -javaagent: it does the game's part of the window calls the agent hooks and prints what it sees.
 * Usage: GameExample [seconds to poll after asking for fullscreen, default 10]
 */
package com.lanbelor.stubs.game;

import static org.lwjgl.glfw.GLFW.*;

import org.lwjgl.glfw.GLFWErrorCallback;
import org.lwjgl.glfw.GLFWVidMode;

public final class GameExample {
    private GameExample() {
    }

    public static void main(String[] args) throws InterruptedException {
        GLFWErrorCallback.createPrint(System.err).set();
        glfwInitHint(GLFW_PLATFORM, GLFW_PLATFORM_X11);
        if (!glfwInit()) {
            throw new IllegalStateException("glfwInit failed");
        }
        long monitor = glfwGetPrimaryMonitor();
        GLFWVidMode mode = glfwGetVideoMode(monitor);
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        long window = glfwCreateWindow(mode.width(), mode.height(), "game example", monitor, 0L);
        System.out.println("window created " + (window != 0L));
        glfwSetWindowFocusCallback(window, (w, focused) -> System.out.println("focus callback focused=" + focused));
        poll(3);
        glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_DISABLED);
        System.out.println("GLFW_FOCUSED " + glfwGetWindowAttrib(window, GLFW_FOCUSED));
        glfwSetWindowMonitor(window, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
        glfwSetWindowAttrib(window, GLFW_DECORATED, GLFW_FALSE);
        poll(args.length > 0 ? Integer.parseInt(args[0]) : 10);
        glfwDestroyWindow(window);
        glfwTerminate();
        System.out.println("game example ended");
    }

    private static void poll(int seconds) throws InterruptedException {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            glfwPollEvents();
            Thread.sleep(20);
        }
    }
}
