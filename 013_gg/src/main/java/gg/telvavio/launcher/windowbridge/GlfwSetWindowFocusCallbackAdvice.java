/*
 * Hands each window focus callback registration to the agent, along with the window handle, after
 * GLFW has taken it. The callback is declared as Object, so any callback type matches.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwSetWindowFocusCallbackAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwSetWindowFocusCallbackAdvice() {
    }

    @Advice.OnMethodExit
    public static void exit(
            @Advice.Argument(0) long window,
            @Advice.Argument(1) Object callback
    ) {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // getMethod needs the agent method to declare exactly long and Object. Otherwise
            // resolution fails and the notification is silently skipped.
            agent.getMethod("onSetWindowFocusCallback", long.class, Object.class)
                    .invoke(null, window, callback);
        } catch (Throwable ignored) {
            // Keep advice resilient; callback tracking failures are ignored.
        }
    }
}
