/*
 * Notifies the agent each time a GLFW event poll returns, giving it a hook on the polling thread.
 * Lookup or invocation failures are ignored.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwPollEventsAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwPollEventsAdvice() {
    }

    @Advice.OnMethodExit
    public static void exit() {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // Class lookup and method resolution repeat on every poll.
            agent.getMethod("afterPollEvents").invoke(null);
        } catch (Throwable ignored) {
            // Keep advice resilient; failures are ignored.
        }
    }
}
