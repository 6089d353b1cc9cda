/*
 * Tells the agent, after the LWJGL 2 display-creation method finishes, which class that method was
 * declared in. It does this only when creation did not throw.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class Lwjgl2CreateWindowAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private Lwjgl2CreateWindowAdvice() {
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(
            @Advice.Origin Class<?> displayClass,
            @Advice.Thrown Throwable throwable
    ) {
        // onThrowable makes this exit advice run even when creation threw. This early return
        // limits the notification to successful creation.
        if (throwable != null) {
            return;
        }
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            agent.getMethod("afterLwjgl2CreateWindow", Class.class)
                    .invoke(null, displayClass);
        } catch (Throwable ignored) {
            // Keep advice resilient; failures are ignored.
        }
    }
}
