/*
 * Reports each GLFW input-mode change to the agent, passing the window, mode and value unchanged.
 * The advice only observes and never alters the call.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwSetInputModeAdvice {
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwSetInputModeAdvice() {
    }

    @Advice.OnMethodExit
    public static void exit(
            @Advice.Argument(0) long window,
            @Advice.Argument(1) int mode,
            @Advice.Argument(2) int value
    ) {
        try {
            Class<?> agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            // Exit advice without onThrowable runs only when the original returns normally, so a
            // throwing call is never reported.
            agent.getMethod("onSetInputMode", long.class, int.class, int.class)
                    .invoke(null, window, mode, value);
        } catch (Throwable ignored) {
            // Keep advice resilient; input mode tracking failures are ignored.
        }
    }
}
