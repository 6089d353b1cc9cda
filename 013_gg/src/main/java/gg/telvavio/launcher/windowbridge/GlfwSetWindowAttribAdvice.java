/*
 * Lets the agent veto a GLFW window-attribute change before it happens. A true answer skips the
 * original call, and false lets it proceed.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwSetWindowAttribAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwSetWindowAttribAdvice() {
    }

    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    public static boolean enter(
            @Advice.Argument(0) long window,
            @Advice.Argument(1) int attribute,
            @Advice.Argument(2) int value
    ) {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            return (Boolean) agent.getMethod("onSetWindowAttrib", long.class, int.class, int.class)
                    .invoke(null, window, attribute, value);
        } catch (Throwable ignored) {
            // A failure, including a null agent answer that cannot unbox, returns false, so a
            // missing agent never blocks the change.
            return false;
        }
    }
}
