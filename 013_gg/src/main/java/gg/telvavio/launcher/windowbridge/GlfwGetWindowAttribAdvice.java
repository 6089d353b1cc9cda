/*
 * Runs after a GLFW window-attribute query returns and lets the agent replace the reported int.
 * The agent receives the window, the attribute and the original result, and its return value
 * overwrites what the caller gets.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwGetWindowAttribAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwGetWindowAttribAdvice() {
    }

    @Advice.OnMethodExit
    public static void exit(
            @Advice.Argument(0) long window,
            @Advice.Argument(1) int attribute,
            @Advice.Return(readOnly = false) int result
    ) {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // A null agent return fails to unbox and lands in the catch, so the assignment is
            // skipped.
            result = (Integer) agent.getMethod("overrideWindowAttrib", long.class, int.class, int.class)
                    .invoke(null, window, attribute, result);
        } catch (Throwable ignored) {
            // Keep advice resilient; the original attribute value is kept on failure.
        }
    }
}
