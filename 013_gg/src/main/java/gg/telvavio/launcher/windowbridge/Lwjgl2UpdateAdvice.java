/*
 * Notifies the agent, with no arguments, each time the LWJGL 2 display update returns normally.
 * Errors are dropped, so the update itself is unaffected.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class Lwjgl2UpdateAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private Lwjgl2UpdateAdvice() {
    }

    @Advice.OnMethodExit
    public static void exit() {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // Without onThrowable this runs only on normal return, so an update that throws
            // produces no notification.
            agent.getMethod("afterLwjgl2Update").invoke(null);
        } catch (Throwable ignored) {
            // Keep advice resilient; failures are ignored.
        }
    }
}
