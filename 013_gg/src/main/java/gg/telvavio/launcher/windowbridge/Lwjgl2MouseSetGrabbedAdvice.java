/*
 * Reports the requested grab state, together with the class the call came from, to the agent once
 * an LWJGL 2 mouse-grab call completes normally. Lookup and invocation errors are dropped.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class Lwjgl2MouseSetGrabbedAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private Lwjgl2MouseSetGrabbedAdvice() {
    }

    @Advice.OnMethodExit(onThrowable = Throwable.class)
    public static void exit(
            @Advice.Origin Class<?> mouseClass,
            @Advice.Argument(0) boolean grabbed,
            @Advice.Thrown Throwable throwable
    ) {
        // Because of onThrowable, the advice also runs when the original throws. A non-null
        // throwable means the call failed, so the agent is not told.
        if (throwable != null) {
            return;
        }
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // The parameter list must be Class and primitive boolean exactly. getMethod does not
            // treat Boolean as a match for boolean, so a mismatch fails resolution.
            agent.getMethod("afterLwjgl2MouseSetGrabbed", Class.class, boolean.class)
                    .invoke(null, mouseClass, grabbed);
        } catch (Throwable ignored) {
            // Keep advice resilient; failures are ignored.
        }
    }
}
