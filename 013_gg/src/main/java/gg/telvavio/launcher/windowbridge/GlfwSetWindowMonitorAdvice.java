/*
 * Lets the agent intercept a GLFW set-window-monitor call before it runs. A true result skips the
 * original, leaving the window's monitor as it was, while false or any failure lets GLFW proceed.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwSetWindowMonitorAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwSetWindowMonitorAdvice() {
    }

    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    public static boolean enter(
            @Advice.Argument(0) long window,
            @Advice.Argument(1) long monitor
    ) {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // The agent is loaded and the method resolved fresh on every call.
            return (Boolean) agent.getMethod("onSetWindowMonitor", long.class, long.class)
                    .invoke(null, window, monitor);
        } catch (Throwable ignored) {
            return false;
        }
    }
}
