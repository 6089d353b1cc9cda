/*
 * Intercepts a GLFW window-creation call so an agent class, found by name through the system class
 * loader, can force windowed creation, hand back an already existing window in place of a new one,
 * and be told the outcome. The enter advice returns zero or a window handle. A non-zero handle
 * skips the original call, and exit then makes that handle the return value. Agent calls go
 * through reflection, and failures are swallowed or passed to the agent's own logger so the
 * caller's call still completes.
 */
package gg.telvavio.launcher.windowbridge;

import net.bytebuddy.asm.Advice;

public final class GlfwCreateWindowAdvice {
    /**
     * Resolved by name at each call because the advice body is inlined into the instrumented
     * class, whose loader need not see the agent.
     */
    private static final String AGENT_CLASS =
            "gg.telvavio.launcher.windowbridge.DawnWindowBridgeAgent";

    private GlfwCreateWindowAdvice() {
    }

    /**
     * Any non-zero return skips the original method body, and zero lets it run. Because monitor
     * (argument 3) is not read-only, assigning it changes the value the original call receives.
     */
    @Advice.OnMethodEnter(skipOn = Advice.OnNonDefaultValue.class)
    public static long enter(
            @Advice.Origin Class<?> glfwClass,
            @Advice.Argument(value = 3, readOnly = false) long monitor,
            @Advice.Argument(4) long share
    ) {
        // Declared outside the try so the catch can log through the agent once it has loaded. If
        // it is still null, loading failed and nothing is logged.
        Class<?> agent = null;
        try {
            agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
            if ((Boolean) agent.getMethod("shouldForceCreateWindowed", long.class).invoke(null, monitor)) {
                // A zero monitor asks GLFW for a windowed rather than a fullscreen window.
                monitor = 0L;
            }
            // The agent's result becomes the enter value. For example, 0 runs the real creation,
            // while a handle such as 42 skips it and reaches exit as attachedWindow.
            return (Long) agent.getMethod("beforeCreateWindow", Class.class, long.class)
                    .invoke(null, glfwClass, share);
        } catch (Throwable throwable) {
            logAdviceFailure(agent, "enter", throwable);
            // Zero on failure lets the original creation run unchanged.
            return 0L;
        }
    }

    @Advice.OnMethodExit
    public static void exit(
            @Advice.Origin Class<?> glfwClass,
            @Advice.Enter long attachedWindow,
            @Advice.Return(readOnly = false) long window
    ) {
        Class<?> agent;
        try {
            agent = ClassLoader.getSystemClassLoader().loadClass(AGENT_CLASS);
        } catch (Throwable ignored) {
            return;
        }
        // Non-zero means the original body was skipped, so the return value would otherwise be the
        // default 0. Assigning attachedWindow makes the caller receive that handle instead.
        if (attachedWindow != 0L) {
            window = attachedWindow;
            try {
                agent.getMethod("afterHostAttachedWindow", Class.class, long.class)
                        .invoke(null, glfwClass, attachedWindow);
            } catch (Throwable throwable) {
                logAdviceFailure(agent, "exit-pre-create", throwable);
                return;
            }
        } else {
            try {
                // Without substitution, the agent sees the handle GLFW actually produced, which
                // may be 0 if creation failed.
                agent.getMethod("afterCreateWindow", Class.class, long.class)
                        .invoke(null, glfwClass, window);
            } catch (Throwable throwable) {
                logAdviceFailure(agent, "exit-post-create", throwable);
            }
        }
    }

    /**
     * Routes a failure to the agent's logging method, tagged with this class name and the phase.
     * It does nothing if the agent never loaded and drops errors from the logging call itself.
     */
    public static void logAdviceFailure(Class<?> agent, String phase, Throwable throwable) {
        if (agent == null) {
            return;
        }
        try {
            agent.getMethod("logAdviceFailure", String.class, String.class, Throwable.class)
                    .invoke(null, "GlfwCreateWindowAdvice", phase, throwable);
        } catch (Throwable ignored) {
            // Keep advice resilient; logging failures are ignored.
        }
    }
}
