/*
 * Runs after GLFW reports which monitor a window is on and lets the agent substitute the handle.
 * The agent gets the window and the original handle, and its return value becomes the caller's
 * result.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwGetWindowMonitorAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwGetWindowMonitorAdvice() {
    }

    @Advice.OnMethodExit
    public static void exit(
            @Advice.Argument(0) long window,
            @Advice.Return(readOnly = false) long result
    ) {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // The agent is looked up again on every call, since this class caches nothing between
            // calls.
            result = (Long) agent.getMethod("overrideWindowMonitor", long.class, long.class)
                    .invoke(null, window, result);
        } catch (Throwable ignored) {
            // Keep advice resilient; the original monitor is kept on failure.
        }
    }
}
