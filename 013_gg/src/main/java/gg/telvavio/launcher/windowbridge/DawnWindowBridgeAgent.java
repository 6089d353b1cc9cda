/*
 * Embeds a game's native window into a host process that listens on a loopback port, by weaving
 * Byte Buddy advice into LWJGL 3's GLFW class and into LWJGL 2's Display and Mouse classes. The
 * woven hooks call the public static methods here, which exchange single text lines with the host
 * over short-lived sockets. These exchanges hand over window handles, ask whether input capture is
 * allowed, report cursor mode, activity and fullscreen toggles, and request focus. All state is
 * held in static volatile fields shared by those hooks. One hosted window, GLFW or LWJGL 2, is
 * tracked at a time, and the per-frame hooks (afterPollEvents, afterLwjgl2Update) do nothing until
 * a host attach has succeeded.
 */
package gg.telvavio.launcher.windowbridge;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.IntBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.security.ProtectionDomain;
import java.time.Instant;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import net.bytebuddy.agent.builder.AgentBuilder;
import net.bytebuddy.agent.builder.ResettableClassFileTransformer;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.description.type.TypeDescription;
import net.bytebuddy.dynamic.DynamicType;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.FieldVisitor;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import net.bytebuddy.jar.asm.TypePath;
import net.bytebuddy.matcher.ElementMatchers;
import net.bytebuddy.utility.JavaModule;

/**
 * Holds no instances: every field and method is static, so the whole agent acts as one
 * process-wide bridge whose state the hooks share.
 */
public final class DawnWindowBridgeAgent {
    /**
     * GLFW constants passed to GLFW methods called through reflection, because the GLFW class is
     * loaded by the game's class loader and cannot be linked directly.
     */
    private static final int GLFW_FALSE = 0;
    private static final int GLFW_CURSOR = 0x00033001;
    private static final int GLFW_CURSOR_NORMAL = 0x00034001;
    private static final int GLFW_CURSOR_HIDDEN = 0x00034002;
    private static final int GLFW_CURSOR_DISABLED = 0x00034003;
    private static final int GLFW_DECORATED = 0x00020005;
    private static final int GLFW_FOCUSED = 0x00020001;
    private static final int GLFW_TRUE = 1;
    private static final int GLFW_RAW_MOUSE_MOTION = 0x00033005;
    private static final int GLFW_VISIBLE = 0x00020004;
    /**
     * Virtual-key code handed to GetAsyncKeyState in Win32FocusReader.isLeftMouseDown.
     */
    private static final int VK_LBUTTON = 0x01;
    /**
     * Upper bound on connect and read time for the small host requests; each of them uses
     * Math.min(config.timeoutMillis, 500), so a 30000 ms configured timeout becomes 500 ms, while
     * a configured 200 stays 200.
     */
    private static final int HOST_REQUEST_TIMEOUT_MILLIS = 500;
    /**
     * Minimum gap between two focus attempts triggered by a hovered left click, so that holding
     * the button does not issue SetForegroundWindow on every poll.
     */
    private static final long WIN32_CLICK_FOCUS_INTERVAL_MILLIS = 250;
    private static final long WIN32_CLICK_PROBE_LOG_INTERVAL_MILLIS = 250;
    /**
     * Interval at which afterPollEvents re-sends a synthetic focused=true to the game's focus
     * callback while capture is allowed.
     */
    private static final long SYNTHETIC_FOCUS_INTERVAL_MILLIS = 200;
    /**
     * Throttle for the host input-capture query; non-forced refreshes within this window reuse the
     * cached inputCaptureAllowed.
     */
    private static final long INPUT_CAPTURE_POLL_INTERVAL_MILLIS = 200;
    private static final long LWJGL2_MOUSE_GRAB_POLL_INTERVAL_MILLIS = 200;
    private static final long LWJGL2_CURSOR_MODE_REFRESH_INTERVAL_MILLIS = 250;
    /**
     * Default log file cap of 8 MiB (8,388,608 bytes), used when the dawn.debug.hosting.maxBytes
     * property is missing, not a number, or not positive.
     */
    private static final long DEFAULT_MAX_LOG_FILE_BYTES = 8L * 1024L * 1024L;
    private static final String MAX_LOG_FILE_BYTES_PROPERTY = "dawn.debug.hosting.maxBytes";
    /**
     * Longest log line kept before boundedLogLine cuts it and appends a truncation marker.
     */
    private static final int MAX_LOG_LINE_LENGTH = 8192;
    private static final String GLFW_INTERNAL_NAME = "org/lwjgl/glfw/GLFW";
    /**
     * Annotation descriptor that stripMixinMergedAnnotations removes from the GLFW class bytes
     * before the Byte Buddy transformer sees them.
     */
    private static final String MIXIN_MERGED_DESCRIPTOR =
            "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";
    /**
     * Set once the first pre-create attach has produced a GLFW window, so that later
     * glfwCreateWindow calls create their own windows normally.
     */
    private static final AtomicBoolean PRECREATE_ATTACHED = new AtomicBoolean(false);
    /**
     * Whether the host has been told the hosted window is active; reset to false whenever a
     * different window becomes hosted.
     */
    private static final AtomicBoolean ACTIVE_REPORTED = new AtomicBoolean(false);
    // Number of polls after attaching a hosted window before it is reported to the host as active.
    private static final int ACTIVE_REPORT_POLL_THRESHOLD = 3;
    /**
     * Counts per-frame hook calls since the current window became hosted; only advanced until
     * ACTIVE_REPORTED is set.
     */
    private static volatile int pollsSinceHostedWindow = 0;
    /**
     * At most one of hostedGlfwWindow and hostedLwjgl2Window is non-zero, because each setter
     * clears the other; zero means nothing is hosted.
     */
    private static volatile long hostedGlfwWindow = 0L;
    private static volatile long hostedLwjgl2Window = 0L;
    /**
     * Native handle (HWND on Windows) of the hosted window, used in every host request and by the
     * Win32 focus reader.
     */
    private static volatile long hostedNativeWindow = 0L;
    /**
     * GLFW class seen in the last create hook; reflective calls use it, and it is cleared when an
     * LWJGL 2 window becomes hosted.
     */
    private static volatile Class<?> activeGlfwClass = null;
    private static volatile Class<?> activeLwjgl2MouseClass = null;
    /**
     * Written by install before the agent builder is set up and read everywhere afterwards; until
     * install runs it is the disabled configuration, so every hook returns early.
     */
    private static BridgeConfig config = BridgeConfig.disabled();
    /**
     * Window and callback object from the latest glfwSetWindowFocusCallback seen;
     * synthesizeWindowFocus only fires when its target window equals the stored one.
     */
    private static volatile long windowFocusCallbackWindow = 0L;
    private static volatile Object windowFocusCallback = null;
    private static volatile long nextSyntheticFocusMillis = 0L;
    /**
     * Last answer from the host about input capture; a failed query leaves the previous value in
     * place, and it starts false.
     */
    private static volatile boolean inputCaptureAllowed = false;
    /**
     * Tracks whether synthetic focus is currently being given, so afterPollEvents can detect the
     * host switching capture on or off and send a single release or restore.
     */
    private static volatile boolean syntheticFocusAllowed = false;
    /**
     * Whether the host reported accepting borderless fullscreen; onSetWindowMonitor flips it only
     * on an accepted request, and each new attach resets it to false.
     */
    private static volatile boolean hostedBorderlessFullscreenEnabled = false;
    /**
     * Next time the capture query may run without force; shared by the GLFW and LWJGL 2 per-frame
     * paths.
     */
    private static volatile long nextInputCapturePollMillis = 0L;
    private static volatile long nextInputCaptureFailureLogMillis = 0L;
    /**
     * Last known LWJGL 2 grab state, written by both the setGrabbed hook and the polled isGrabbed
     * read.
     */
    private static volatile boolean lwjgl2MouseGrabbed = false;
    /**
     * Cursor mode most recently sent to the host for LWJGL 2; null means nothing has been sent
     * yet, so the next non-forced report is never skipped.
     */
    private static volatile Boolean lastReportedLwjgl2CursorDisabled = null;
    private static volatile long nextLwjgl2MouseGrabPollMillis = 0L;
    private static volatile long nextLwjgl2CursorModeRefreshMillis = 0L;
    private static volatile long nextLwjgl2MouseGrabFailureLogMillis = 0L;
    /**
     * Real focus seen on the previous poll; afterPollEvents compares it with the new reading to
     * find the moments focus is gained or lost.
     */
    private static volatile boolean lastRealFocus = false;
    /**
     * Set when a focus loss is judged external, so that the next regain re-sends a false/true
     * focus pair instead of keeping the existing synthetic focus.
     */
    private static volatile boolean realFocusLostExternally = false;
    /**
     * True only while readRealFocus calls glfwGetWindowAttrib, so that overrideWindowAttrib
     * returns the raw GLFW value in that window.
     */
    private static volatile boolean readingRealFocus = false;
    /**
     * Created lazily on the first Win32 focus use and reused afterwards.
     */
    private static volatile Win32FocusReader win32FocusReader = null;
    /**
     * Once any Win32 reader call fails, this stays true for the rest of the process and all Win32
     * focus, click and probe paths are skipped.
     */
    private static volatile boolean win32FocusDisabled = false;
    /**
     * Which source answered the last focus read, "win32" or "glfw"; focusLostExternally only
     * trusts the Win32 snapshot when this is "win32".
     */
    private static volatile String lastRealFocusSource = "unknown";
    /**
     * Snapshot of the last Win32 foreground, focus and root windows with their process ids,
     * written by Win32FocusReader and read by focusLostExternally and realFocusSummary.
     */
    private static volatile long lastWin32ForegroundWindow = 0L;
    private static volatile long lastWin32FocusWindow = 0L;
    private static volatile long lastWin32HostedRootWindow = 0L;
    private static volatile int lastWin32ForegroundProcessId = 0;
    private static volatile int lastWin32HostedRootProcessId = 0;
    private static volatile boolean lastWin32ForegroundTransient = false;
    /**
     * Next time a hovered click may trigger a Win32 focus attempt.
     */
    private static volatile long nextWin32ClickFocusMillis = 0L;
    private static volatile long nextWin32ClickProbeLogMillis = 0L;
    /**
     * Integer.MIN_VALUE marks cursor and rectangle values that have never been read; the summary
     * helpers print "unknown" for them.
     */
    private static volatile int lastWin32CursorX = Integer.MIN_VALUE;
    private static volatile int lastWin32CursorY = Integer.MIN_VALUE;
    private static volatile int lastWin32WindowLeft = Integer.MIN_VALUE;
    private static volatile int lastWin32WindowTop = Integer.MIN_VALUE;
    private static volatile int lastWin32WindowRight = Integer.MIN_VALUE;
    private static volatile int lastWin32WindowBottom = Integer.MIN_VALUE;

    private DawnWindowBridgeAgent() {
    }

    /**
     * Start-up entry point; agentmain below is the attach-time entry, and both run the same
     * install.
     */
    public static void premain(String args, Instrumentation instrumentation) {
        install(args, instrumentation);
    }

    public static void agentmain(String args, Instrumentation instrumentation) {
        install(args, instrumentation);
    }

    /**
     * Parses the configuration and, when a port and token are present, installs transformers for
     * the three LWJGL types; without them it logs and returns, leaving every hook inert.
     */
    private static void install(String args, Instrumentation instrumentation) {
        // Assigned before the first log call, so that even the disabled message carries the
        // session id from the parsed arguments.
        config = BridgeConfig.from(args);
        if (!config.enabled) {
            log("disabled; missing port/token");
            return;
        }

        log("install-started on port " + config.port + " preCreateAttach=" + config.preCreateAttach);

        // DECORATE keeps the existing class shape and only weaves advice into it, NoOp skips
        // running type initializers, and POOL_ONLY describes types from class file bytes; the read
        // edge lets woven code in other modules call this class.
        new AgentBuilder.Default()
                .with(AgentBuilder.TypeStrategy.Default.DECORATE)
                .with(AgentBuilder.InitializationStrategy.NoOp.INSTANCE)
                .with(AgentBuilder.DescriptionStrategy.Default.POOL_ONLY)
                .assureReadEdgeFromAndTo(instrumentation, DawnWindowBridgeAgent.class)
                .with(new MixinMergedSanitizingTransformerDecorator())
                .with(new AgentBuilder.Listener() {
                    @Override
                    public void onDiscovery(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
                    }

                    @Override
                    public void onTransformation(
                            TypeDescription typeDescription,
                            ClassLoader classLoader,
                            JavaModule module,
                            boolean loaded,
                            DynamicType dynamicType
                    ) {
                        // Only the three target types are logged, so the log is not flooded with
                        // every class the listener sees.
                        String typeName = typeDescription.getName();
                        if (isBridgeTargetType(typeName)) {
                            log("agent transform status=applied type=" + typeName);
                        }
                    }

                    @Override
                    public void onIgnored(
                            TypeDescription typeDescription,
                            ClassLoader classLoader,
                            JavaModule module,
                            boolean loaded
                    ) {
                        String typeName = typeDescription.getName();
                        if (isBridgeTargetType(typeName)) {
                            log("agent transform status=ignored type=" + typeName);
                        }
                    }

                    @Override
                    public void onError(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded, Throwable throwable) {
                        // Errors are logged by type and a sanitized message; the unwrap step
                        // reports the cause of an InvocationTargetException rather than the
                        // wrapper.
                        if (isBridgeTargetType(typeName)) {
                            log("agent transform status=error type=" + typeName
                                    + " errorType=" + errorType(throwable)
                                    + " errorMessage=" + safeLogValue(errorMessage(throwable)));
                        }
                    }

                    @Override
                    public void onComplete(String typeName, ClassLoader classLoader, JavaModule module, boolean loaded) {
                    }
                })
                .ignore(ElementMatchers.nameStartsWith("net.bytebuddy.")
                        .or(ElementMatchers.nameStartsWith("gg.telvavio.launcher.windowbridge.")))
                .type(ElementMatchers.named("org.lwjgl.glfw.GLFW"))
                .transform(new AgentBuilder.Transformer() {
                    @Override
                    public DynamicType.Builder<?> transform(
                            DynamicType.Builder<?> builder,
                            TypeDescription typeDescription,
                            ClassLoader classLoader,
                            JavaModule module,
                            ProtectionDomain protectionDomain
                    ) {
                        // Each type matcher has its own transformer, so a class gets only the
                        // advice built for it.
                        return transformGlfw(builder);
                    }
                })
                .type(ElementMatchers.named("org.lwjgl.opengl.Display"))
                .transform(new AgentBuilder.Transformer() {
                    @Override
                    public DynamicType.Builder<?> transform(
                            DynamicType.Builder<?> builder,
                            TypeDescription typeDescription,
                            ClassLoader classLoader,
                            JavaModule module,
                            ProtectionDomain protectionDomain
                    ) {
                        return transformLwjgl2Display(builder);
                    }
                })
                .type(ElementMatchers.named("org.lwjgl.input.Mouse"))
                .transform(new AgentBuilder.Transformer() {
                    @Override
                    public DynamicType.Builder<?> transform(
                            DynamicType.Builder<?> builder,
                            TypeDescription typeDescription,
                            ClassLoader classLoader,
                            JavaModule module,
                            ProtectionDomain protectionDomain
                    ) {
                        return transformLwjgl2Mouse(builder);
                    }
                })
                .installOn(instrumentation);
        log("installed on port " + config.port + " preCreateAttach=" + config.preCreateAttach);
    }

    /**
     * Weaves one advice class per GLFW entry point, matched by name plus parameter and return
     * types so that other overloads are left alone; glfwSetWindowFocusCallback is matched by name
     * only, so every overload of it is woven.
     */
    static DynamicType.Builder<?> transformGlfw(DynamicType.Builder<?> builder) {
        return builder
                .visit(Advice.to(GlfwCreateWindowAdvice.class)
                        .on(ElementMatchers.named("glfwCreateWindow")
                                .and(ElementMatchers.returns(long.class))))
                .visit(Advice.to(GlfwSetInputModeAdvice.class)
                        .on(ElementMatchers.named("glfwSetInputMode")
                                .and(ElementMatchers.takesArguments(long.class, int.class, int.class))))
                .visit(Advice.to(GlfwSetWindowAttribAdvice.class)
                        .on(ElementMatchers.named("glfwSetWindowAttrib")
                                .and(ElementMatchers.takesArguments(long.class, int.class, int.class))))
                .visit(Advice.to(GlfwGetWindowAttribAdvice.class)
                        .on(ElementMatchers.named("glfwGetWindowAttrib")
                                .and(ElementMatchers.takesArguments(long.class, int.class))
                                .and(ElementMatchers.returns(int.class))))
                .visit(Advice.to(GlfwSetWindowMonitorAdvice.class)
                        .on(ElementMatchers.named("glfwSetWindowMonitor")
                                .and(ElementMatchers.takesArguments(long.class, long.class, int.class, int.class, int.class, int.class, int.class))))
                .visit(Advice.to(GlfwGetWindowMonitorAdvice.class)
                        .on(ElementMatchers.named("glfwGetWindowMonitor")
                                .and(ElementMatchers.takesArguments(long.class))
                                .and(ElementMatchers.returns(long.class))))
                .visit(Advice.to(GlfwSetWindowFocusCallbackAdvice.class)
                        .on(ElementMatchers.named("glfwSetWindowFocusCallback")))
                .visit(Advice.to(GlfwPollEventsAdvice.class)
                        .on(ElementMatchers.named("glfwPollEvents").and(ElementMatchers.takesArguments(0))));
    }

    /**
     * Targets the no-argument void createWindow and every void update overload of LWJGL 2's
     * Display.
     */
    static DynamicType.Builder<?> transformLwjgl2Display(DynamicType.Builder<?> builder) {
        return builder
                .visit(Advice.to(Lwjgl2CreateWindowAdvice.class)
                        .on(ElementMatchers.named("createWindow")
                                .and(ElementMatchers.takesArguments(0))
                                .and(ElementMatchers.returns(void.class))))
                .visit(Advice.to(Lwjgl2UpdateAdvice.class)
                        .on(ElementMatchers.named("update")
                                .and(ElementMatchers.returns(void.class))));
    }

    /**
     * Targets only Mouse.setGrabbed(boolean) with a void return.
     */
    static DynamicType.Builder<?> transformLwjgl2Mouse(DynamicType.Builder<?> builder) {
        return builder
                .visit(Advice.to(Lwjgl2MouseSetGrabbedAdvice.class)
                        .on(ElementMatchers.named("setGrabbed")
                                .and(ElementMatchers.takesArguments(boolean.class))
                                .and(ElementMatchers.returns(void.class))));
    }

    /**
     * Returns true only when the bridge is enabled and a non-zero monitor was requested, logging
     * the monitor handle; with monitor 0 or the bridge off it returns false.
     */
    public static boolean shouldForceCreateWindowed(long monitor) {
        if (config.enabled && monitor != 0L) {
            log("forcing hosted GLFW window creation to windowed; suppressed monitor=" + hwnd(monitor));
            return true;
        }
        return false;
    }

    /**
     * Logs only the exception type with the advice and phase names reduced to token characters, so
     * no free-form message text reaches the log line.
     */
    public static void logAdviceFailure(String advice, String phase, Throwable throwable) {
        log("advice failure advice=" + safeToken(advice)
                + " phase=" + safeToken(phase)
                + " errorType=" + errorType(throwable));
    }

    /**
     * Runs before glfwCreateWindow: it makes the next window hidden, then on Windows may attach
     * GLFW to a host-provided HWND. A non-zero result is the GLFW handle from that attach, and 0
     * means GLFW should create the window itself.
     */
    public static long beforeCreateWindow(Class<?> glfwClass, long share) {
        if (!config.enabled) {
            return 0L;
        }

        activeGlfwClass = glfwClass;
        log("glfwCreateWindow enter preCreateAttach=" + config.preCreateAttach);
        try {
            // The window hint is set through reflection on the game's GLFW class; if this fails,
            // creation still goes on and only a log line records it.
            Method windowHint = glfwClass.getMethod("glfwWindowHint", int.class, int.class);
            windowHint.invoke(null, GLFW_VISIBLE, GLFW_FALSE);
            log("set GLFW_VISIBLE=false before window creation");
        } catch (Throwable throwable) {
            log("failed to set hidden GLFW window hint: " + throwable);
        }

        // Pre-create attach needs the configuration flag, Windows, and no earlier successful
        // attach; every other case falls through to normal creation and the post-create handover.
        if (config.preCreateAttach
                && platformName().equals("windows")
                && !PRECREATE_ATTACHED.get()) {
            long attachedWindow = attachHostWindowBeforeCreate(glfwClass, share);
            // compareAndSet lets only the first caller to succeed return the attached window,
            // which keeps PRECREATE_ATTACHED a one-time transition.
            if (attachedWindow != 0L && PRECREATE_ATTACHED.compareAndSet(false, true)) {
                return attachedWindow;
            }
        }
        return 0L;
    }

    /**
     * Runs after a pre-create attach has produced a window; it records the hosted state, queries
     * capture with force so the answer is fresh, and focuses the window only when the host allows
     * capture.
     */
    public static void afterHostAttachedWindow(Class<?> glfwClass, long glfwWindow) {
        if (!config.enabled || glfwWindow == 0L) {
            return;
        }

        activeGlfwClass = glfwClass;
        log("glfwCreateWindow pre-create attached window");
        setHostedGlfwWindow(glfwWindow);
        hostedNativeWindow = resolveNativeWindow(glfwClass, glfwWindow);
        // A new attach always starts from windowed state, so the first fullscreen toggle in
        // onSetWindowMonitor asks the host to enable it.
        hostedBorderlessFullscreenEnabled = false;
        if (refreshInputCaptureAllowed(true)) {
            focusGlfwWindow(glfwClass, glfwWindow);
        } else {
            log("skipped GLFW focus after pre-create attach because host input capture is disabled");
        }
        logInputState(glfwClass, glfwWindow, "after pre-create host attach");
    }

    /**
     * Post-create path: a zero window or an unresolvable native handle ends here with a log line;
     * otherwise the native handle is offered to the host, which decides whether hosting starts.
     */
    public static void afterCreateWindow(Class<?> glfwClass, long glfwWindow) {
        if (!config.enabled) {
            return;
        }
        if (glfwWindow == 0L) {
            log("glfwCreateWindow exit windowPresent=false");
            return;
        }

        activeGlfwClass = glfwClass;
        log("glfwCreateWindow exit windowPresent=true");
        long nativeWindow = resolveNativeWindow(glfwClass, glfwWindow);
        if (nativeWindow == 0L) {
            log("could not resolve native window handle for GLFW window " + glfwWindow);
            return;
        }

        sendWindowToHost(glfwClass, glfwWindow, nativeWindow);
    }

    /**
     * The Mouse class is cached from the Display's loader before the handover, so that
     * refreshLwjgl2MouseGrabbed can already poll the grab state on the first update after attach.
     */
    public static void afterLwjgl2CreateWindow(Class<?> displayClass) {
        if (!config.enabled) {
            return;
        }
        cacheLwjgl2MouseClass(displayClass.getClassLoader());

        long nativeWindow = resolveLwjgl2NativeWindow(displayClass);
        if (nativeWindow == 0L) {
            log("could not resolve native window handle for LWJGL 2 Display");
            return;
        }

        sendLwjgl2WindowToHost(nativeWindow);
    }

    /**
     * Per-frame hook for LWJGL 2. After three updates with a hosted window it reports activity
     * once, then runs the throttled capture and grab polls and, while the mouse is grabbed, a
     * periodic forced cursor-mode resend.
     */
    public static void afterLwjgl2Update() {
        if (!config.enabled || hostedLwjgl2Window == 0L) {
            return;
        }
        if (!ACTIVE_REPORTED.get()) {
            pollsSinceHostedWindow++;
            if (pollsSinceHostedWindow >= ACTIVE_REPORT_POLL_THRESHOLD
                    && ACTIVE_REPORTED.compareAndSet(false, true)) {
                sendHostActive();
            }
        }
        refreshInputCaptureAllowed(false);
        refreshLwjgl2MouseGrabbed(false);
        refreshLwjgl2CursorModeIfGrabbed();
    }

    /**
     * Records the new grab state and always reports it (force=true), but
     * sendLwjgl2CursorModeIfNeeded returns at once unless an LWJGL 2 window is hosted.
     */
    public static void afterLwjgl2MouseSetGrabbed(Class<?> mouseClass, boolean grabbed) {
        if (!config.enabled) {
            return;
        }
        activeLwjgl2MouseClass = mouseClass;
        lwjgl2MouseGrabbed = grabbed;
        sendLwjgl2CursorModeIfNeeded(grabbed, true);
    }

    /**
     * Chooses the LWJGL native-access class from os.name: Win32 for names containing "win", Cocoa
     * for "mac", and X11 for anything else. Any reflective or native failure is logged and yields
     * 0.
     */
    private static long resolveNativeWindow(Class<?> glfwClass, long glfwWindow) {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        ClassLoader glfwLoader = glfwClass.getClassLoader();
        try {
            if (os.contains("win")) {
                Class<?> nativeWin32 = Class.forName("org.lwjgl.glfw.GLFWNativeWin32", true, glfwLoader);
                return (Long) nativeWin32.getMethod("glfwGetWin32Window", long.class).invoke(null, glfwWindow);
            }
            if (os.contains("mac")) {
                Class<?> nativeCocoa = Class.forName("org.lwjgl.glfw.GLFWNativeCocoa", true, glfwLoader);
                return (Long) nativeCocoa.getMethod("glfwGetCocoaWindow", long.class).invoke(null, glfwWindow);
            }
            Class<?> nativeX11 = Class.forName("org.lwjgl.glfw.GLFWNativeX11", true, glfwLoader);
            return (Long) nativeX11.getMethod("glfwGetX11Window", long.class).invoke(null, glfwWindow);
        } catch (Throwable throwable) {
            log("native handle lookup failed: " + throwable);
            return 0L;
        }
    }

    /**
     * Reads the private static display_impl field of LWJGL 2's Display and takes its HWND from a
     * declared getHwnd method, falling back to a declared hwnd field. getDeclaredMethod and
     * getDeclaredField only search the implementation's own class, not its superclasses.
     */
    private static long resolveLwjgl2NativeWindow(Class<?> displayClass) {
        if (!platformName().equals("windows")) {
            log("LWJGL 2 native handle lookup is only implemented for Windows");
            return 0L;
        }

        try {
            Field displayImplField = displayClass.getDeclaredField("display_impl");
            displayImplField.setAccessible(true);
            Object displayImpl = displayImplField.get(null);
            if (displayImpl == null) {
                return 0L;
            }

            try {
                Method getHwnd = displayImpl.getClass().getDeclaredMethod("getHwnd");
                getHwnd.setAccessible(true);
                return (Long) getHwnd.invoke(displayImpl);
            } catch (NoSuchMethodException ignored) {
                Field hwnd = displayImpl.getClass().getDeclaredField("hwnd");
                hwnd.setAccessible(true);
                return (Long) hwnd.get(displayImpl);
            }
        } catch (Throwable throwable) {
            log("LWJGL 2 native handle lookup failed: " + throwable);
            return 0L;
        }
    }

    /**
     * Connects, sends one handover line and waits for exactly "ATTACHED". Any other reply,
     * including null when the host closes without answering, leaves hosting state untouched, so
     * the per-frame hooks stay idle.
     */
    private static void sendWindowToHost(Class<?> glfwClass, long glfwWindow, long nativeWindow) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), config.timeoutMillis);
            socket.setSoTimeout(config.timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            // Handles are written unsigned, so a pointer with the top bit set is sent as a large
            // positive number, not a negative one.
            writer.println("DAWN_WINDOW_BRIDGE_V1"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " glfw=" + Long.toUnsignedString(glfwWindow)
                    + " native=" + Long.toUnsignedString(nativeWindow)
                    + " platform=" + platformName());

            String response = reader.readLine();
            if (!"ATTACHED".equals(response)) {
                log("host did not confirm attach; response=" + response);
                return;
            }
            log("host confirmed native window attach");
            // Hosted state is only recorded after the host confirms, which keeps the per-frame
            // hooks from acting on a window the host did not take.
            setHostedGlfwWindow(glfwWindow);
            hostedNativeWindow = nativeWindow;
            hostedBorderlessFullscreenEnabled = false;
            if (refreshInputCaptureAllowed(true)) {
                focusGlfwWindow(glfwClass, glfwWindow);
            } else {
                log("skipped GLFW focus after post-create attach because host input capture is disabled");
            }
            logInputState(glfwClass, glfwWindow, "after post-create host attach");
        } catch (Throwable throwable) {
            log("failed to hand native window to host: " + throwable);
        }
    }

    /**
     * Same handshake as sendWindowToHost, but it reports glfw=0 plus lwjgl2=1 so the host can tell
     * the LWJGL 2 path apart.
     */
    private static void sendLwjgl2WindowToHost(long nativeWindow) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), config.timeoutMillis);
            socket.setSoTimeout(config.timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            writer.println("DAWN_WINDOW_BRIDGE_V1"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " glfw=0"
                    + " lwjgl2=1"
                    + " native=" + Long.toUnsignedString(nativeWindow)
                    + " platform=" + platformName());

            String response = reader.readLine();
            if (!"ATTACHED".equals(response)) {
                log("host did not confirm LWJGL 2 attach; response=" + response);
                return;
            }
            log("host confirmed LWJGL 2 native window attach");
            setHostedLwjgl2Window(nativeWindow);
            // Capture is refreshed with force before the grab poll, so the cursor mode sent next
            // already honours the host's current permission.
            refreshInputCaptureAllowed(true);
            refreshLwjgl2MouseGrabbed(true);
        } catch (Throwable throwable) {
            log("failed to hand LWJGL 2 native window to host: " + throwable);
        }
    }

    /**
     * Two-step exchange on one connection: a PRECREATE request is answered with a host line
     * carrying native, width and height; the HWND is attached through glfwAttachWin32Window and
     * resized, and an ATTACHED report follows. Every failure returns 0 so normal creation goes on.
     */
    private static long attachHostWindowBeforeCreate(Class<?> glfwClass, long share) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), config.timeoutMillis);
            socket.setSoTimeout(config.timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            writer.println("DAWN_WINDOW_BRIDGE_PRECREATE"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " platform=" + platformName());

            String response = reader.readLine();
            // Values are parsed before the first token is checked; a non-numeric native, width or
            // height throws NumberFormatException, which the catch below turns into a logged
            // failure and 0.
            Map<String, String> values = parseBridgeLine(response);
            long nativeWindow = parseUnsignedLong(values.get("native"));
            int width = parsePositiveInt(values.get("width"));
            int height = parsePositiveInt(values.get("height"));
            // Both a wrong first token and a missing or zero native handle count as the host
            // declining.
            if (!"DAWN_WINDOW_BRIDGE_HOST".equals(firstToken(response)) || nativeWindow == 0L) {
                log("host did not provide attachable HWND; response=" + response);
                return 0L;
            }

            ClassLoader glfwLoader = glfwClass.getClassLoader();
            Class<?> nativeWin32 = Class.forName("org.lwjgl.glfw.GLFWNativeWin32", true, glfwLoader);
            long glfwWindow = (Long) nativeWin32
                    .getMethod("glfwAttachWin32Window", long.class, long.class)
                    .invoke(null, nativeWindow, share);
            if (glfwWindow == 0L) {
                log("glfwAttachWin32Window returned 0 for host HWND " + Long.toUnsignedString(nativeWindow));
                return 0L;
            }

            // parsePositiveInt maps missing or non-positive sizes to 0, so the resize only happens
            // when the host gave both dimensions, for example width=1280 height=720.
            if (width > 0 && height > 0) {
                glfwClass.getMethod("glfwSetWindowSize", long.class, int.class, int.class)
                        .invoke(null, glfwWindow, width, height);
                log("sized pre-created GLFW window to " + width + "x" + height);
            }

            writer.println("DAWN_WINDOW_BRIDGE_ATTACHED"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " glfw=" + Long.toUnsignedString(glfwWindow)
                    + " native=" + Long.toUnsignedString(nativeWindow)
                    + " platform=" + platformName());
            String ack = reader.readLine();
            // The acknowledgement is only logged; the attached window is returned whether or not
            // the host replied ATTACHED.
            if (!"ATTACHED".equals(ack)) {
                log("host did not acknowledge pre-created GLFW attach; response=" + ack);
            } else {
                log("attached GLFW to Dawn-provided HWND before Minecraft window creation");
            }
            return glfwWindow;
        } catch (Throwable throwable) {
            log("failed to attach Dawn-provided HWND before GLFW window creation: " + throwable);
            return 0L;
        }
    }

    /**
     * Uses the GLFW class from the last create hook; focusGlfwWindow does nothing while that class
     * is null.
     */
    private static void focusGlfwWindow(long glfwWindow) {
        focusGlfwWindow(activeGlfwClass, glfwWindow);
    }

    private static void focusGlfwWindow(Class<?> glfwClass, long glfwWindow) {
        if (glfwClass == null) {
            return;
        }

        try {
            glfwClass.getMethod("glfwFocusWindow", long.class).invoke(null, glfwWindow);
            log("requested GLFW focus");
        } catch (Throwable throwable) {
            log("failed to request GLFW focus: " + throwable);
        }
    }

    /**
     * Stores only the latest callback and its window; a later registration replaces the earlier
     * one, and a null callback makes synthesizeWindowFocus a no-op.
     */
    public static void onSetWindowFocusCallback(long window, Object callback) {
        if (!config.enabled) {
            return;
        }

        windowFocusCallbackWindow = window;
        windowFocusCallback = callback;
    }

    /**
     * Switching to a different window restarts the three-poll active count. LWJGL 2 state is
     * cleared because only one hosting mode is tracked at a time.
     */
    private static void setHostedGlfwWindow(long glfwWindow) {
        if (hostedGlfwWindow != glfwWindow) {
            ACTIVE_REPORTED.set(false);
            pollsSinceHostedWindow = 0;
        }
        hostedGlfwWindow = glfwWindow;
        hostedLwjgl2Window = 0L;
        activeLwjgl2MouseClass = null;
        lastReportedLwjgl2CursorDisabled = null;
    }

    /**
     * The native handle doubles as the hosted id here, and the grab and cursor refresh timers are
     * zeroed so the next update polls at once.
     */
    private static void setHostedLwjgl2Window(long nativeWindow) {
        if (hostedLwjgl2Window != nativeWindow) {
            ACTIVE_REPORTED.set(false);
            pollsSinceHostedWindow = 0;
        }
        hostedLwjgl2Window = nativeWindow;
        hostedNativeWindow = nativeWindow;
        hostedGlfwWindow = 0L;
        activeGlfwClass = null;
        lastReportedLwjgl2CursorDisabled = null;
        nextLwjgl2MouseGrabPollMillis = 0L;
        nextLwjgl2CursorModeRefreshMillis = 0L;
    }

    /**
     * Class.forName with initialize=false finds Mouse without running its static initializer; a
     * failure leaves the cache null, and the setGrabbed hook fills it later.
     */
    private static void cacheLwjgl2MouseClass(ClassLoader classLoader) {
        if (activeLwjgl2MouseClass != null) {
            return;
        }
        try {
            activeLwjgl2MouseClass = Class.forName("org.lwjgl.input.Mouse", false, classLoader);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Polls Mouse.isGrabbed at most every 200 ms unless forced, logs changes, and hands the value
     * on; the force flag is passed through, so a forced poll always resends the cursor mode.
     */
    private static void refreshLwjgl2MouseGrabbed(boolean force) {
        Class<?> mouseClass = activeLwjgl2MouseClass;
        if (mouseClass == null) {
            return;
        }

        long now = System.currentTimeMillis();
        if (!force && now < nextLwjgl2MouseGrabPollMillis) {
            return;
        }
        nextLwjgl2MouseGrabPollMillis = now + LWJGL2_MOUSE_GRAB_POLL_INTERVAL_MILLIS;

        try {
            boolean grabbed = (Boolean) mouseClass.getMethod("isGrabbed").invoke(null);
            if (grabbed != lwjgl2MouseGrabbed) {
                log("LWJGL 2 mouse grabbed=" + grabbed);
            }
            lwjgl2MouseGrabbed = grabbed;
            sendLwjgl2CursorModeIfNeeded(grabbed, force);
        } catch (Throwable throwable) {
            logLwjgl2MouseGrabFailure("failed to read LWJGL 2 mouse grab state: " + throwable);
        }
    }

    /**
     * Allows at most one grab-failure message every 2000 ms, so a reflective failure repeated
     * every frame does not flood the log.
     */
    private static void logLwjgl2MouseGrabFailure(String message) {
        long now = System.currentTimeMillis();
        if (now < nextLwjgl2MouseGrabFailureLogMillis) {
            return;
        }
        nextLwjgl2MouseGrabFailureLogMillis = now + 2000;
        log(message);
    }

    /**
     * While grabbed, resends DISABLED at most every 250 ms even if nothing changed.
     */
    private static void refreshLwjgl2CursorModeIfGrabbed() {
        if (!lwjgl2MouseGrabbed) {
            return;
        }

        long now = System.currentTimeMillis();
        if (now < nextLwjgl2CursorModeRefreshMillis) {
            return;
        }
        nextLwjgl2CursorModeRefreshMillis = now + LWJGL2_CURSOR_MODE_REFRESH_INTERVAL_MILLIS;
        sendLwjgl2CursorModeIfNeeded(true, true);
    }

    /**
     * Maps the grab state to a host cursor mode. A grabbed mouse is reported as NORMAL while the
     * host denies capture. Unforced reports are skipped when the mode equals the last one sent,
     * and the null initial value never matches.
     */
    private static void sendLwjgl2CursorModeIfNeeded(boolean disabled, boolean force) {
        if (hostedLwjgl2Window == 0L) {
            return;
        }
        if (disabled && !inputCaptureAllowed) {
            disabled = false;
        }
        Boolean previous = lastReportedLwjgl2CursorDisabled;
        if (!force && previous != null && previous.booleanValue() == disabled) {
            return;
        }
        lastReportedLwjgl2CursorDisabled = disabled;
        log("reporting LWJGL 2 cursor mode=" + (disabled ? "DISABLED" : "NORMAL"));
        sendHostCursorMode(disabled);
    }

    /**
     * Per-frame GLFW hook. It reports activity after three polls, applies the host's capture
     * permission to synthetic focus, reads real focus and classifies focus losses, and re-sends
     * synthetic focus=true every 200 ms. Nothing happens until a GLFW window is hosted.
     */
    public static void afterPollEvents() {
        if (!config.enabled) {
            return;
        }

        // The handle is read once into a local, so a concurrent change of the hosted window cannot
        // mix two windows within one poll.
        long glfwWindow = hostedGlfwWindow;
        if (glfwWindow == 0L) {
            return;
        }

        // Example: after attach the count is 0; polls one, two and three raise it to 3, and on the
        // third the flag flips and a single ACTIVE line is sent.
        if (!ACTIVE_REPORTED.get()) {
            pollsSinceHostedWindow++;
            if (pollsSinceHostedWindow >= ACTIVE_REPORT_POLL_THRESHOLD
                    && ACTIVE_REPORTED.compareAndSet(false, true)) {
                sendHostActive();
            }
        }

        // The query is throttled, so most frames reuse the cached permission instead of opening a
        // socket.
        boolean captureAllowed = refreshInputCaptureAllowed(false);
        if (!captureAllowed) {
            // When capture is revoked, one focused=false is sent only if synthetic focus was
            // active; lastRealFocus is cleared so that a regain is seen again after capture
            // returns.
            if (syntheticFocusAllowed) {
                log("host disabled input capture -> releasing synthetic GLFW focus");
                synthesizeWindowFocus(glfwWindow, false);
                logInputState(glfwWindow, "after host disabled input capture");
            }
            syntheticFocusAllowed = false;
            lastRealFocus = false;
            return;
        }

        if (!syntheticFocusAllowed) {
            // Sends false and then true, so the game sees a fresh focus gain rather than a
            // repeated true it might ignore.
            log("host enabled input capture -> restoring synthetic GLFW focus");
            synthesizeWindowFocus(glfwWindow, false);
            synthesizeWindowFocus(glfwWindow, true);
            syntheticFocusAllowed = true;
            nextSyntheticFocusMillis = System.currentTimeMillis() + SYNTHETIC_FOCUS_INTERVAL_MILLIS;
            logInputState(glfwWindow, "after host enabled input capture");
        }

        // Disabled cursor mode counts as focused even when the focus read says otherwise, so a
        // grabbed cursor is not handled as a focus loss.
        boolean realFocus = readRealFocus(activeGlfwClass, glfwWindow) == GLFW_TRUE;
        if (!realFocus && isCursorDisabled(activeGlfwClass, glfwWindow)) {
            realFocus = true;
        }

        // The probe only logs and runs before the click focus attempt, so the logged state is the
        // one seen before any focus change.
        probeWin32ClickFocus(activeGlfwClass, realFocus);
        // Only without real focus is a hovered left click turned into a focus request; if it
        // succeeds, focus is read again so the transition logic below sees the new state.
        if (!realFocus && requestWin32FocusOnHoveredClick(activeGlfwClass)) {
            realFocus = readRealFocus(activeGlfwClass, glfwWindow) == GLFW_TRUE;
        }

        // On a regain, the false/true pair is re-sent only when the preceding loss was judged
        // external; regains after internal churn keep the current synthetic focus.
        if (realFocus && !lastRealFocus) {
            if (realFocusLostExternally) {
                log("real focus regained -> forcing re-grab " + realFocusSummary());
                synthesizeWindowFocus(glfwWindow, false);
                synthesizeWindowFocus(glfwWindow, true);
                logInputState(glfwWindow, "after forced re-grab");
            } else {
                log("real focus regained from host focus dance -> keeping synthetic focus "
                        + realFocusSummary());
            }
            realFocusLostExternally = false;
        } else if (!realFocus) {
            boolean external = focusLostExternally();
            if (lastRealFocus) {
                realFocusLostExternally = external;
                log("real focus lost external=" + external + " " + realFocusSummary());
            } else if (external && !realFocusLostExternally) {
                realFocusLostExternally = true;
                log("real focus loss escalated to external " + realFocusSummary());
            }
        }
        lastRealFocus = realFocus;

        // Periodic re-assertion: with the 200 ms interval, a poll at t=1000 sends focused=true and
        // the next send happens at the first poll at or after t=1200.
        long now = System.currentTimeMillis();
        if (now < nextSyntheticFocusMillis) {
            return;
        }
        nextSyntheticFocusMillis = now + SYNTHETIC_FOCUS_INTERVAL_MILLIS;
        synthesizeWindowFocus(glfwWindow, true);
    }

    /**
     * Prefers the Win32 reader, returning GLFW_TRUE or GLFW_FALSE; otherwise it reads
     * GLFW_FOCUSED. A missing GLFW class or a failed read counts as focused, so errors never make
     * the window lose focus.
     */
    private static int readRealFocus(Class<?> glfwClass, long glfwWindow) {
        int win32Focus = readWin32Focus(glfwClass);
        if (win32Focus != -1) {
            return win32Focus;
        }

        if (glfwClass == null) {
            return GLFW_TRUE;
        }
        // Set around the reflective call so that overrideWindowAttrib hands back the unpatched
        // value; finally clears it even when the call throws.
        readingRealFocus = true;
        try {
            lastRealFocusSource = "glfw";
            return (Integer) glfwClass.getMethod("glfwGetWindowAttrib", long.class, int.class)
                    .invoke(null, glfwWindow, GLFW_FOCUSED);
        } catch (Throwable throwable) {
            return GLFW_TRUE;
        } finally {
            readingRealFocus = false;
        }
    }

    /**
     * Returns -1 meaning "not available" off Windows, without a hosted HWND, after an earlier
     * failure, or when the reader cannot be created, which sends the caller to the GLFW fallback.
     */
    private static int readWin32Focus(Class<?> glfwClass) {
        if (!platformName().equals("windows")
                || glfwClass == null
                || hostedNativeWindow == 0L
                || win32FocusDisabled) {
            return -1;
        }

        try {
            Win32FocusReader reader = win32FocusReader(glfwClass);
            lastRealFocusSource = "win32";
            return reader.isFocused(hostedNativeWindow) ? GLFW_TRUE : GLFW_FALSE;
        } catch (Throwable throwable) {
            // One failure disables Win32 focus reading for good, so later polls use GLFW without
            // retrying the reflective setup.
            win32FocusDisabled = true;
            log("Win32 focus reader unavailable; falling back to GLFW focus: " + throwable);
            return -1;
        }
    }

    // True when a focus loss cannot be explained by internal hosting churn. Only meaningful on the
    // Win32 focus source; other sources assume an external steal and keep the re-grab behaviour.
    private static boolean focusLostExternally() {
        if (!"win32".equals(lastRealFocusSource)) {
            return true;
        }
        long hostedRoot = lastWin32HostedRootWindow;
        if (hostedRoot == 0L) {
            return true;
        }
        // Example: if the foreground is the hosted window's root, the loss is internal; if the
        // foreground is another window of the root's process, such as a host dialog, it is
        // internal as well.
        if (lastWin32ForegroundWindow == hostedRoot) {
            return false;
        }
        // A foreground that is missing, has no or an empty rectangle, or belongs to the shell
        // process counts as transient and is not treated as external.
        if (lastWin32ForegroundTransient) {
            return false;
        }
        int foregroundPid = lastWin32ForegroundProcessId;
        if (foregroundPid != 0 && foregroundPid == lastWin32HostedRootProcessId) {
            return false;
        }
        return true;
    }

    /**
     * Tries to give Win32 focus to the hosted HWND when the left button is down inside its
     * rectangle and its root is already foreground. If the Win32 calls do not report success, it
     * asks the host; it returns whether either step reported success.
     */
    private static boolean requestWin32FocusOnHoveredClick(Class<?> glfwClass) {
        if (!inputCaptureAllowed
                || !platformName().equals("windows")
                || glfwClass == null
                || hostedNativeWindow == 0L
                || win32FocusDisabled) {
            return false;
        }

        long now = System.currentTimeMillis();
        if (now < nextWin32ClickFocusMillis) {
            return false;
        }

        try {
            Win32FocusReader reader = win32FocusReader(glfwClass);
            if (!reader.isLeftMouseDown() || !reader.isCursorInside(hostedNativeWindow)) {
                return false;
            }

            // The throttle is only started once a hovered click is seen, so a click outside the
            // window never delays the next attempt.
            nextWin32ClickFocusMillis = now + WIN32_CLICK_FOCUS_INTERVAL_MILLIS;
            if (!reader.foregroundBelongsToHostedWindow(hostedNativeWindow)) {
                log("skipped Win32 focus on hovered click because hosted window is not foreground "
                        + realFocusSummary());
                return false;
            }

            boolean focused = reader.focusWindow(hostedNativeWindow);
            // The host is only asked when the local Win32 calls did not report success.
            boolean hostRequested = !focused && requestHostFocus();
            log("requested Win32 focus on hovered click result=" + focused
                    + " hostRequested=" + hostRequested
                    + " "
                    + realFocusSummary());
            return focused || hostRequested;
        } catch (Throwable throwable) {
            win32FocusDisabled = true;
            log("Win32 click focus unavailable; falling back to passive focus detection: " + throwable);
            return false;
        }
    }

    /**
     * Diagnostic only: while the left button is down it logs the Win32 focus view at most every
     * 250 ms and changes no focus state; any failure disables all Win32 focus paths.
     */
    private static void probeWin32ClickFocus(Class<?> glfwClass, boolean realFocus) {
        if (!inputCaptureAllowed
                || !platformName().equals("windows")
                || glfwClass == null
                || hostedNativeWindow == 0L
                || win32FocusDisabled) {
            return;
        }

        try {
            Win32FocusReader reader = win32FocusReader(glfwClass);
            if (!reader.isLeftMouseDown()) {
                return;
            }

            long now = System.currentTimeMillis();
            if (now < nextWin32ClickProbeLogMillis) {
                return;
            }
            nextWin32ClickProbeLogMillis = now + WIN32_CLICK_PROBE_LOG_INTERVAL_MILLIS;

            boolean cursorInside = reader.isCursorInside(hostedNativeWindow);
            // The foreground check is skipped when the cursor is outside, so foregroundBelongs is
            // false in that case and fewer Win32 calls are made.
            boolean foregroundBelongs = cursorInside
                    && reader.foregroundBelongsToHostedWindow(hostedNativeWindow);
            boolean focused = reader.isFocused(hostedNativeWindow);
            log("Win32 click probe realFocus=" + realFocus
                    + " focused=" + focused
                    + " cursorInside=" + cursorInside
                    + " foregroundBelongs=" + foregroundBelongs
                    + " captureAllowed=" + inputCaptureAllowed
                    + " "
                    + realFocusSummary());
        } catch (Throwable throwable) {
            win32FocusDisabled = true;
            log("Win32 click probe unavailable; disabling Win32 focus diagnostics: " + throwable);
        }
    }

    /**
     * Asks the host to focus the hosted window; only the exact reply "FOCUS_REQUESTED" counts as
     * success, and without capture permission nothing is sent.
     */
    private static boolean requestHostFocus() {
        if (!inputCaptureAllowed) {
            return false;
        }

        int timeoutMillis = Math.min(config.timeoutMillis, HOST_REQUEST_TIMEOUT_MILLIS);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            writer.println("DAWN_WINDOW_BRIDGE_FOCUS"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " native=" + Long.toUnsignedString(hostedNativeWindow)
                    + " platform=" + platformName());

            String response = reader.readLine();
            boolean accepted = "FOCUS_REQUESTED".equals(response);
            if (!accepted) {
                log("host focus request was not accepted; response=" + response);
            }
            return accepted;
        } catch (Throwable throwable) {
            log("failed to request host focus: " + throwable);
            return false;
        }
    }

    /**
     * Reports the cursor mode and reads one reply line only to wait for the host; the reply is not
     * checked.
     */
    private static void sendHostCursorMode(boolean disabled) {
        int timeoutMillis = Math.min(config.timeoutMillis, HOST_REQUEST_TIMEOUT_MILLIS);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            writer.println("DAWN_WINDOW_BRIDGE_CURSOR_MODE"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " native=" + Long.toUnsignedString(hostedNativeWindow)
                    + " platform=" + platformName()
                    + " mode=" + (disabled ? "DISABLED" : "NORMAL"));
            reader.readLine();
        } catch (Throwable ignored) {
            // Cursor mode reporting is best effort; failures are silently ignored.
        }
    }

    /**
     * Signals that the hosted window has been running for three polls, sending both native and
     * GLFW handles; for LWJGL 2 the GLFW handle is 0.
     */
    private static void sendHostActive() {
        int timeoutMillis = Math.min(config.timeoutMillis, HOST_REQUEST_TIMEOUT_MILLIS);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            writer.println("DAWN_WINDOW_BRIDGE_ACTIVE"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " native=" + Long.toUnsignedString(hostedNativeWindow)
                    + " glfw=" + Long.toUnsignedString(hostedGlfwWindow)
                    + " platform=" + platformName());
            String response = reader.readLine();
            if (!"ACTIVE_ACK".equals(response)) {
                log("host did not acknowledge active signal; response=" + response);
            } else {
                log("host acknowledged active signal");
            }
        } catch (Throwable throwable) {
            log("failed to report host active: " + throwable);
        }
    }

    /**
     * Returns the cached permission inside the 200 ms window unless forced. The timer is advanced
     * before the request, so a failed query is not retried until the next window. A null answer
     * keeps the old value.
     */
    private static boolean refreshInputCaptureAllowed(boolean force) {
        long now = System.currentTimeMillis();
        if (!force && now < nextInputCapturePollMillis) {
            return inputCaptureAllowed;
        }
        nextInputCapturePollMillis = now + INPUT_CAPTURE_POLL_INTERVAL_MILLIS;

        Boolean allowed = requestHostInputCaptureAllowed();
        if (allowed != null && allowed.booleanValue() != inputCaptureAllowed) {
            log("host input capture allowed=" + allowed);
        }
        if (allowed != null) {
            inputCaptureAllowed = allowed.booleanValue();
        }
        return inputCaptureAllowed;
    }

    /**
     * Tri-state result: true or false from the host, or null when the request fails or the reply
     * does not start with the expected keyword.
     */
    private static Boolean requestHostInputCaptureAllowed() {
        int timeoutMillis = Math.min(config.timeoutMillis, HOST_REQUEST_TIMEOUT_MILLIS);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            writer.println("DAWN_WINDOW_BRIDGE_INPUT_CAPTURE"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " native=" + Long.toUnsignedString(hostedNativeWindow)
                    + " platform=" + platformName());

            String response = reader.readLine();
            if (!"DAWN_WINDOW_BRIDGE_INPUT_CAPTURE".equals(firstToken(response))) {
                logInputCaptureFailure("host input capture request was not accepted; response=" + response);
                return null;
            }
            // A reply lacking allowed=, or carrying any value other than "true" in any letter
            // case, counts as false.
            return "true".equalsIgnoreCase(parseBridgeLine(response).get("allowed"));
        } catch (Throwable throwable) {
            logInputCaptureFailure("failed to read host input capture state: " + throwable);
            return null;
        }
    }

    /**
     * Allows at most one capture-failure message every 2000 ms, since the query can run five times
     * per second.
     */
    private static void logInputCaptureFailure(String message) {
        long now = System.currentTimeMillis();
        if (now < nextInputCaptureFailureLogMillis) {
            return;
        }
        nextInputCaptureFailureLogMillis = now + 2000;
        log(message);
    }

    /**
     * Reader construction can throw ReflectiveOperationException; callers catch it and set
     * win32FocusDisabled, so construction is not retried.
     */
    private static Win32FocusReader win32FocusReader(Class<?> glfwClass)
            throws ReflectiveOperationException {
        Win32FocusReader reader = win32FocusReader;
        if (reader == null) {
            reader = new Win32FocusReader(glfwClass.getClassLoader());
            win32FocusReader = reader;
            log("using Win32 focus reader for hosted HWND " + hwnd(hostedNativeWindow));
        }
        return reader;
    }

    /**
     * Calls the stored callback's public invoke(long, boolean) by reflection, only for the window
     * it was registered for. setAccessible is needed because the public method may sit on a class
     * that is not public.
     */
    private static void synthesizeWindowFocus(long glfwWindow, boolean focused) {
        Object callback = windowFocusCallback;
        if (callback == null || windowFocusCallbackWindow != glfwWindow) {
            return;
        }

        try {
            Method invoke = callback.getClass()
                    .getMethod("invoke", long.class, boolean.class);
            invoke.setAccessible(true);
            invoke.invoke(callback, glfwWindow, focused);
        } catch (Throwable throwable) {
            log("failed to synthesize GLFW focus callback: " + throwable);
        }
    }

    /**
     * For cursor-mode changes it logs, refreshes the Win32 snapshot for the log line (discarding
     * the focus result), and reports DISABLED or NORMAL to the host; raw mouse motion changes are
     * only logged.
     */
    public static void onSetInputMode(long window, int mode, int value) {
        if (!config.enabled || window == 0L) {
            return;
        }
        if (mode == GLFW_CURSOR) {
            // Log the requested cursor mode and report it to the host.
            log("glfwSetInputMode cursor=" + cursorModeName(value));
            readRealFocus(activeGlfwClass, window);
            log("cursor toggle win32 " + realFocusSummary());
            logInputState(window, "after cursor mode change");
            sendHostCursorMode(value == GLFW_CURSOR_DISABLED);
        } else if (mode == GLFW_RAW_MOUSE_MOTION) {
            log("glfwSetInputMode rawMouseMotion=" + value);
        }
    }

    /**
     * Only decoration changes on the hosted window return true, logged as suppressed; every other
     * window or attribute returns false.
     */
    public static boolean onSetWindowAttrib(long window, int attribute, int value) {
        if (!config.enabled || window == 0L || window != hostedGlfwWindow) {
            return false;
        }
        if (attribute == GLFW_DECORATED) {
            log("suppressed hosted GLFW decoration change value=" + value);
            return true;
        }
        return false;
    }

    /**
     * Returns true for every monitor change on the hosted window. Leaving fullscreen when not in
     * fullscreen is a no-op, fullscreen is refused before the host allows capture, and any other
     * request becomes a host borderless fullscreen toggle.
     */
    public static boolean onSetWindowMonitor(long window, long monitor) {
        if (!config.enabled || window == 0L || window != hostedGlfwWindow) {
            return false;
        }

        boolean previousFullscreen = hostedBorderlessFullscreenEnabled;
        if (monitor == 0L && !previousFullscreen) {
            log("suppressed no-op hosted GLFW windowed monitor request");
            return true;
        }
        // fullscreen requests are ignored until the host allows input capture
        if (monitor != 0L && !inputCaptureAllowed) {
            log("suppressed startup hosted GLFW fullscreen request before host input capture was allowed monitor="
                    + hwnd(monitor));
            return true;
        }
        // the game's monitor request is suppressed and instead toggles the host's borderless fullscreen
        boolean fullscreen = monitor != 0L ? !previousFullscreen : false;
        boolean accepted = requestHostBorderlessFullscreen(fullscreen);
        if (accepted) {
            hostedBorderlessFullscreenEnabled = fullscreen;
        }
        log("suppressed hosted GLFW fullscreen request enabled=" + fullscreen
                + " accepted=" + accepted
                + " monitor=" + hwnd(monitor));
        return true;
    }

    public static long overrideWindowMonitor(long window, long result) {
        if (!config.enabled || window == 0L || window != hostedGlfwWindow) {
            return result;
        }
        return result;
    }

    private static boolean requestHostBorderlessFullscreen(boolean fullscreen) {
        int timeoutMillis = Math.min(config.timeoutMillis, HOST_REQUEST_TIMEOUT_MILLIS);
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress("127.0.0.1", config.port), timeoutMillis);
            socket.setSoTimeout(timeoutMillis);

            PrintWriter writer = new PrintWriter(
                    new OutputStreamWriter(socket.getOutputStream(), StandardCharsets.UTF_8),
                    true
            );
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8)
            );
            writer.println("DAWN_WINDOW_BRIDGE_FULLSCREEN"
                    + " token=" + config.token
                    + " pid=" + currentPid()
                    + " native=" + Long.toUnsignedString(hostedNativeWindow)
                    + " platform=" + platformName()
                    + " enabled=" + fullscreen);

            String response = reader.readLine();
            // Accepted only if the reply starts with the fullscreen keyword and carries
            // accepted=true; the state in onSetWindowMonitor changes only then.
            boolean accepted = "DAWN_WINDOW_BRIDGE_FULLSCREEN".equals(firstToken(response))
                    && "true".equalsIgnoreCase(parseBridgeLine(response).get("accepted"));
            if (!accepted) {
                log("host fullscreen request was not accepted; response=" + response);
            }
            return accepted;
        } catch (Throwable throwable) {
            log("failed to request host borderless fullscreen: " + throwable);
            return false;
        }
    }

    /**
     * For GLFW_FOCUSED on the hosted window it returns GLFW_TRUE while capture is allowed, unless
     * readRealFocus is reading; every other window, attribute or state passes result through.
     */
    public static int overrideWindowAttrib(long window, int attribute, int result) {
        if (!config.enabled || window == 0L || window != hostedGlfwWindow) {
            return result;
        }
        if (attribute == GLFW_FOCUSED) {
            if (readingRealFocus) {
                return result;
            }
            // while the host allows input capture, the hosted window is reported as focused
            return inputCaptureAllowed ? GLFW_TRUE : result;
        }
        return result;
    }

    private static void logInputState(long glfwWindow, String label) {
        logInputState(activeGlfwClass, glfwWindow, label);
    }

    /**
     * Any reflective failure or a missing GLFW class reports the cursor as not disabled.
     */
    private static boolean isCursorDisabled(Class<?> glfwClass, long glfwWindow) {
        if (glfwClass == null) {
            return false;
        }
        try {
            int cursor = (Integer) glfwClass.getMethod("glfwGetInputMode", long.class, int.class)
                    .invoke(null, glfwWindow, GLFW_CURSOR);
            return cursor == GLFW_CURSOR_DISABLED;
        } catch (Throwable throwable) {
            return false;
        }
    }

    /**
     * Logs focus, cursor mode and raw mouse motion for the window; unlike readRealFocus it does
     * not set readingRealFocus, and a read failure only adds a log line.
     */
    private static void logInputState(Class<?> glfwClass, long glfwWindow, String label) {
        if (glfwClass == null) {
            return;
        }
        try {
            int focused = (Integer) glfwClass.getMethod("glfwGetWindowAttrib", long.class, int.class)
                    .invoke(null, glfwWindow, GLFW_FOCUSED);
            int cursor = (Integer) glfwClass.getMethod("glfwGetInputMode", long.class, int.class)
                    .invoke(null, glfwWindow, GLFW_CURSOR);
            int rawMouse = (Integer) glfwClass.getMethod("glfwGetInputMode", long.class, int.class)
                    .invoke(null, glfwWindow, GLFW_RAW_MOUSE_MOTION);
            log(label + ": focusedPatched=" + focused
                    + " cursor=" + cursorModeName(cursor)
                    + " rawMouseMotion=" + rawMouse);
        } catch (Throwable throwable) {
            log("failed to read GLFW input state: " + throwable);
        }
    }

    /**
     * Unknown values are printed as decimal, so an unexpected mode still appears in the log.
     */
    private static String cursorModeName(int value) {
        if (value == GLFW_CURSOR_NORMAL) {
            return "NORMAL";
        }
        if (value == GLFW_CURSOR_HIDDEN) {
            return "HIDDEN";
        }
        if (value == GLFW_CURSOR_DISABLED) {
            return "DISABLED";
        }
        return Integer.toString(value);
    }

    /**
     * Built from the last stored Win32 snapshot, which may be older than the current poll when no
     * Win32 call ran since.
     */
    private static String realFocusSummary() {
        return "source=" + lastRealFocusSource
                + " native=" + hwnd(hostedNativeWindow)
                + " hostedRoot=" + hwnd(lastWin32HostedRootWindow)
                + " hostedRootPid=" + lastWin32HostedRootProcessId
                + " win32Foreground=" + hwnd(lastWin32ForegroundWindow)
                + " win32ForegroundPid=" + lastWin32ForegroundProcessId
                + " win32ForegroundTransient=" + lastWin32ForegroundTransient
                + " win32Focus=" + hwnd(lastWin32FocusWindow)
                + " cursor=" + win32CursorSummary()
                + " hostedRect=" + win32HostedRectSummary();
    }

    private static String win32CursorSummary() {
        if (lastWin32CursorX == Integer.MIN_VALUE || lastWin32CursorY == Integer.MIN_VALUE) {
            return "unknown";
        }
        return lastWin32CursorX + "," + lastWin32CursorY;
    }

    /**
     * Example: left 100, top 50, right 900, bottom 650 prints "100,50,800x600".
     */
    private static String win32HostedRectSummary() {
        if (lastWin32WindowLeft == Integer.MIN_VALUE) {
            return "unknown";
        }
        return lastWin32WindowLeft + "," + lastWin32WindowTop
                + "," + (lastWin32WindowRight - lastWin32WindowLeft)
                + "x" + (lastWin32WindowBottom - lastWin32WindowTop);
    }

    /**
     * Example: 255 becomes "0xff"; values with the top bit set print as unsigned hex, never with a
     * minus sign.
     */
    private static String hwnd(long value) {
        return "0x" + Long.toUnsignedString(value, 16);
    }

    /**
     * Takes the digits before '@' in the runtime name, so "12345@host" gives "12345"; a name
     * without '@' at a positive index is returned whole.
     */
    private static String currentPid() {
        String runtimeName = ManagementFactory.getRuntimeMXBean().getName();
        int at = runtimeName.indexOf('@');
        return at > 0 ? runtimeName.substring(0, at) : runtimeName;
    }

    /**
     * Anything not containing "win" or "mac" is reported as "linux", matching the X11 fallback in
     * resolveNativeWindow.
     */
    private static String platformName() {
        String os = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
        if (os.contains("win")) {
            return "windows";
        }
        if (os.contains("mac")) {
            return "macos";
        }
        return "linux";
    }

    /**
     * Splits on single spaces and keeps key=value parts; "HOST native=123 width=1280" maps native
     * and width, and the keyword without '=' is skipped. Repeated keys keep the last value, and
     * parts starting with '=' are ignored.
     */
    private static Map<String, String> parseBridgeLine(String line) {
        Map<String, String> values = new HashMap<>();
        if (isBlank(line)) {
            return values;
        }
        for (String part : line.split(" ")) {
            int equals = part.indexOf('=');
            if (equals > 0) {
                values.put(part.substring(0, equals), part.substring(equals + 1));
            }
        }
        return values;
    }

    /**
     * Returns the text before the first space, or "" for null or blank lines, so a missing reply
     * never equals an expected keyword.
     */
    private static String firstToken(String line) {
        if (isBlank(line)) {
            return "";
        }
        int space = line.indexOf(' ');
        return space < 0 ? line : line.substring(0, space);
    }

    /**
     * Blank or null gives 0; non-numeric text or values beyond the unsigned 64-bit range throw
     * NumberFormatException to the caller.
     */
    private static long parseUnsignedLong(String value) {
        if (isBlank(value)) {
            return 0L;
        }
        return Long.parseUnsignedLong(value);
    }

    /**
     * Blank, zero and negative values map to 0; non-numeric text throws NumberFormatException.
     */
    private static int parsePositiveInt(String value) {
        if (isBlank(value)) {
            return 0;
        }
        int parsed = Integer.parseInt(value);
        return parsed > 0 ? parsed : 0;
    }

    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    private static String firstNonBlank(String first, String second) {
        return isBlank(first) ? second : first;
    }

    /**
     * Must list the same names as the type matchers in install, or the listener will not log that
     * type's outcome.
     */
    private static boolean isBridgeTargetType(String typeName) {
        return "org.lwjgl.glfw.GLFW".equals(typeName)
                || "org.lwjgl.opengl.Display".equals(typeName)
                || "org.lwjgl.input.Mouse".equals(typeName);
    }

    /**
     * Returns a copy of the GLFW class bytes with every class, field, method and parameter
     * annotation of the MixinMerged type removed; other classes, null or empty input, and classes
     * without that annotation come back as the same array.
     */
    static byte[] stripMixinMergedAnnotations(String internalName, byte[] classFileBuffer) {
        if (!GLFW_INTERNAL_NAME.equals(internalName) || classFileBuffer == null || classFileBuffer.length == 0) {
            return classFileBuffer;
        }

        ClassReader reader = new ClassReader(classFileBuffer);
        // Flags 0 means no frames or maximum sizes are recomputed, which fits since method bodies
        // pass through unchanged.
        ClassWriter writer = new ClassWriter(0);
        // A one-element array serves as a mutable flag the anonymous visitors can set.
        boolean[] stripped = {false};
        reader.accept(new ClassVisitor(Opcodes.ASM9, writer) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                if (MIXIN_MERGED_DESCRIPTOR.equals(descriptor)) {
                    stripped[0] = true;
                    // Returning null from an annotation visit drops that annotation from the
                    // output.
                    return null;
                }
                return super.visitAnnotation(descriptor, visible);
            }

            @Override
            public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String descriptor, boolean visible) {
                if (MIXIN_MERGED_DESCRIPTOR.equals(descriptor)) {
                    stripped[0] = true;
                    return null;
                }
                return super.visitTypeAnnotation(typeRef, typePath, descriptor, visible);
            }

            @Override
            public FieldVisitor visitField(int access, String name, String descriptor, String signature, Object value) {
                FieldVisitor fieldVisitor = super.visitField(access, name, descriptor, signature, value);
                return new FieldVisitor(Opcodes.ASM9, fieldVisitor) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                        if (MIXIN_MERGED_DESCRIPTOR.equals(annotationDescriptor)) {
                            stripped[0] = true;
                            return null;
                        }
                        return super.visitAnnotation(annotationDescriptor, visible);
                    }

                    @Override
                    public AnnotationVisitor visitTypeAnnotation(int typeRef, TypePath typePath, String annotationDescriptor, boolean visible) {
                        if (MIXIN_MERGED_DESCRIPTOR.equals(annotationDescriptor)) {
                            stripped[0] = true;
                            return null;
                        }
                        return super.visitTypeAnnotation(typeRef, typePath, annotationDescriptor, visible);
                    }
                };
            }

            @Override
            public MethodVisitor visitMethod(
                    int access,
                    String name,
                    String descriptor,
                    String signature,
                    String[] exceptions
            ) {
                MethodVisitor methodVisitor = super.visitMethod(access, name, descriptor, signature, exceptions);
                return new MethodVisitor(Opcodes.ASM9, methodVisitor) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                        if (MIXIN_MERGED_DESCRIPTOR.equals(annotationDescriptor)) {
                            stripped[0] = true;
                            return null;
                        }
                        return super.visitAnnotation(annotationDescriptor, visible);
                    }

                    @Override
                    public AnnotationVisitor visitTypeAnnotation(
                            int typeRef,
                            TypePath typePath,
                            String annotationDescriptor,
                            boolean visible
                    ) {
                        if (MIXIN_MERGED_DESCRIPTOR.equals(annotationDescriptor)) {
                            stripped[0] = true;
                            return null;
                        }
                        return super.visitTypeAnnotation(typeRef, typePath, annotationDescriptor, visible);
                    }

                    @Override
                    public AnnotationVisitor visitParameterAnnotation(int parameter, String annotationDescriptor, boolean visible) {
                        if (MIXIN_MERGED_DESCRIPTOR.equals(annotationDescriptor)) {
                            stripped[0] = true;
                            return null;
                        }
                        return super.visitParameterAnnotation(parameter, annotationDescriptor, visible);
                    }
                };
            }
        }, 0);
        // The rewritten bytes are used only if something was stripped; otherwise the original
        // buffer is returned unchanged.
        return stripped[0] ? writer.toByteArray() : classFileBuffer;
    }

    /**
     * Wraps the Byte Buddy transformer so every class passes through stripMixinMergedAnnotations
     * first; if the wrapped transformer returns null, the JVM keeps the original bytes, so the
     * stripping only takes hold when a transformation is applied.
     */
    private static final class MixinMergedSanitizingTransformerDecorator implements AgentBuilder.TransformerDecorator {
        @Override
        public ResettableClassFileTransformer decorate(ResettableClassFileTransformer transformer) {
            return new ResettableClassFileTransformer() {
                @Override
                public byte[] transform(
                        ClassLoader loader,
                        String className,
                        Class<?> classBeingRedefined,
                        ProtectionDomain protectionDomain,
                        byte[] classfileBuffer
                ) {
                    byte[] sanitized = stripMixinMergedAnnotations(className, classfileBuffer);
                    try {
                        return transformer.transform(loader, className, classBeingRedefined, protectionDomain, sanitized);
                    } catch (Throwable throwable) {
                        if (throwable instanceof Error) {
                            throw (Error) throwable;
                        }
                        if (throwable instanceof RuntimeException) {
                            throw (RuntimeException) throwable;
                        }
                        throw new IllegalStateException(throwable);
                    }
                }

                // The iterator and all reset overloads forward to the wrapped transformer, so
                // resetting removes the same transformation Byte Buddy installed.
                @Override
                public Iterator<AgentBuilder.Transformer> iterator(
                        TypeDescription typeDescription,
                        ClassLoader classLoader,
                        JavaModule module,
                        Class<?> classBeingRedefined,
                        ProtectionDomain protectionDomain
                ) {
                    return transformer.iterator(typeDescription, classLoader, module, classBeingRedefined, protectionDomain);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy
                ) {
                    return transformer.reset(instrumentation, redefinitionStrategy);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy,
                        AgentBuilder.RedefinitionStrategy.BatchAllocator batchAllocator
                ) {
                    return transformer.reset(instrumentation, redefinitionStrategy, batchAllocator);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy,
                        AgentBuilder.RedefinitionStrategy.DiscoveryStrategy discoveryStrategy
                ) {
                    return transformer.reset(instrumentation, redefinitionStrategy, discoveryStrategy);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy,
                        AgentBuilder.RedefinitionStrategy.BatchAllocator batchAllocator,
                        AgentBuilder.RedefinitionStrategy.DiscoveryStrategy discoveryStrategy
                ) {
                    return transformer.reset(instrumentation, redefinitionStrategy, batchAllocator, discoveryStrategy);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy,
                        AgentBuilder.RedefinitionStrategy.DiscoveryStrategy discoveryStrategy,
                        AgentBuilder.RedefinitionStrategy.Listener listener
                ) {
                    return transformer.reset(instrumentation, redefinitionStrategy, discoveryStrategy, listener);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy,
                        AgentBuilder.RedefinitionStrategy.BatchAllocator batchAllocator,
                        AgentBuilder.RedefinitionStrategy.Listener listener
                ) {
                    return transformer.reset(instrumentation, redefinitionStrategy, batchAllocator, listener);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy,
                        AgentBuilder.RedefinitionStrategy.DiscoveryStrategy discoveryStrategy,
                        AgentBuilder.RedefinitionStrategy.BatchAllocator batchAllocator,
                        AgentBuilder.RedefinitionStrategy.Listener listener
                ) {
                    return transformer.reset(instrumentation, redefinitionStrategy, discoveryStrategy, batchAllocator, listener);
                }

                @Override
                public boolean reset(
                        Instrumentation instrumentation,
                        ResettableClassFileTransformer classFileTransformer,
                        AgentBuilder.RedefinitionStrategy redefinitionStrategy,
                        AgentBuilder.RedefinitionStrategy.DiscoveryStrategy discoveryStrategy,
                        AgentBuilder.RedefinitionStrategy.BatchAllocator batchAllocator,
                        AgentBuilder.RedefinitionStrategy.Listener listener
                ) {
                    return transformer.reset(
                            instrumentation,
                            classFileTransformer,
                            redefinitionStrategy,
                            discoveryStrategy,
                            batchAllocator,
                            listener
                    );
                }
            };
        }
    }

    /**
     * Prefers the simple class name of the unwrapped throwable, falling back to the full name when
     * the simple name is blank, as for anonymous classes; null gives "unknown".
     */
    private static String errorType(Throwable throwable) {
        Throwable current = unwrap(throwable);
        if (current == null) {
            return "unknown";
        }
        String simpleName = current.getClass().getSimpleName();
        return isBlank(simpleName) ? current.getClass().getName() : simpleName;
    }

    private static String errorMessage(Throwable throwable) {
        Throwable current = unwrap(throwable);
        if (current != null && !isBlank(current.getMessage())) {
            return current.getMessage();
        }
        return "none";
    }

    /**
     * Unwraps only one InvocationTargetException level and keeps the wrapper when it has no cause.
     */
    private static Throwable unwrap(Throwable throwable) {
        Throwable current = throwable;
        if (current instanceof InvocationTargetException
                && ((InvocationTargetException) current).getCause() != null) {
            current = ((InvocationTargetException) current).getCause();
        }
        return current;
    }

    /**
     * Whitespace runs become one underscore, then any character outside the allowed set becomes an
     * underscore, so "bad\nvalue here" gives "bad_value_here"; output is cut at 240 characters
     * plus "...".
     */
    private static String safeLogValue(String value) {
        if (isBlank(value)) {
            return "none";
        }
        String normalized = value.replaceAll("[\\r\\n\\t ]+", "_")
                .replaceAll("[^A-Za-z0-9_./:$#()\\[\\],=+-]", "_");
        if (normalized.length() <= 240) {
            return normalized;
        }
        return normalized.substring(0, 240) + "...";
    }

    /**
     * Replaces every character other than letters, digits, '_', '.' and '-' with '_'; blank or
     * null gives "unknown".
     */
    private static String safeToken(String value) {
        if (isBlank(value)) {
            return "unknown";
        }
        return value.replaceAll("[^A-Za-z0-9_.-]", "_");
    }

    /**
     * Every line goes to standard error and, when a log file is configured, is also appended to
     * it; session id is added at the end so lines from several runs can be told apart.
     */
    private static void log(String message) {
        String line = "[DawnWindowBridgeAgent] " + message + " session=" + safeToken(config.sessionId);
        System.err.println(line);
        appendLogFile(line);
    }

    /**
     * The file path comes from the config or the dawn.debug.hosting.logFile property; a blank
     * value disables file logging, and any I/O failure is swallowed so logging never breaks a
     * hook.
     */
    private static void appendLogFile(String line) {
        String logFile = firstNonBlank(config.logFile, System.getProperty("dawn.debug.hosting.logFile"));
        if (isBlank(logFile)) {
            return;
        }

        try {
            // Parent directories are created on every call, so a deleted log directory is
            // recreated by the next line.
            Path path = Paths.get(logFile).toAbsolutePath().normalize();
            Path parent = path.getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            String boundedLine = boundedLogLine(line);
            byte[] entry = (Instant.now() + " " + boundedLine + System.lineSeparator())
                    .getBytes(StandardCharsets.UTF_8);
            // The size cap is read again on every write, so changing the property takes effect
            // without a restart.
            long maxBytes = configuredLogMaxBytes(System.getProperty(MAX_LOG_FILE_BYTES_PROPERTY));
            if (!canStoreLogEntry(entry.length, maxBytes)) {
                return;
            }

            // a sibling lock file serializes writers sharing the same log
            Path lockPath = path.resolveSibling(path.getFileName() + ".lock");
            try (FileChannel lockChannel = FileChannel.open(
                    lockPath,
                    StandardOpenOption.CREATE,
                    StandardOpenOption.WRITE
            ); FileLock ignored = lockChannel.lock()) {
                // Size check, rotation and append all happen under the lock. When the entry would
                // push the file past the cap, the current file is moved to ".1", replacing any
                // older backup, so at most one backup exists.
                long currentSize = Files.exists(path) ? Files.size(path) : 0L;
                if (shouldRotateLog(currentSize, entry.length, maxBytes)) {
                    Path rotatedPath = path.resolveSibling(path.getFileName() + ".1");
                    Files.deleteIfExists(rotatedPath);
                    Files.move(path, rotatedPath, StandardCopyOption.REPLACE_EXISTING);
                }
                Files.write(path, entry, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: " 4096 " gives 4096, while "0", "-5", "abc" or blank give the 8 MiB default.
     */
    static long configuredLogMaxBytes(String propertyValue) {
        if (isBlank(propertyValue)) {
            return DEFAULT_MAX_LOG_FILE_BYTES;
        }
        try {
            long parsed = Long.parseLong(propertyValue.trim());
            if (parsed <= 0L) {
                return DEFAULT_MAX_LOG_FILE_BYTES;
            }
            return parsed;
        } catch (NumberFormatException exception) {
            return DEFAULT_MAX_LOG_FILE_BYTES;
        }
    }

    /**
     * Entries larger than the cap are dropped entirely rather than written after a rotation.
     */
    static boolean canStoreLogEntry(int incomingBytes, long maxBytes) {
        return incomingBytes >= 0 && maxBytes > 0L && incomingBytes <= maxBytes;
    }

    /**
     * Example: with the 8,388,608-byte cap, a file of 8,388,000 bytes and a 700-byte entry gives
     * 8,388,000 > 8,387,908, so the file is rotated before the append.
     */
    static boolean shouldRotateLog(long currentSize, int incomingBytes, long maxBytes) {
        return currentSize >= 0L
                && canStoreLogEntry(incomingBytes, maxBytes)
                && currentSize > maxBytes - incomingBytes;
    }

    /**
     * Example: a 9000-character line keeps its first 8177 characters and gains the 15-character
     * marker, giving exactly 8192.
     */
    static String boundedLogLine(String line) {
        String suffix = "... [truncated]";
        if (line != null && line.length() > MAX_LOG_LINE_LENGTH) {
            return line.substring(0, MAX_LOG_LINE_LENGTH - suffix.length()) + suffix;
        }
        return line;
    }

    /**
     * Immutable settings built once by install; enabled is true only when both a port and a token
     * were found.
     */
    private static final class BridgeConfig {
        final boolean enabled;
        final int port;
        final String token;
        final String sessionId;
        final int timeoutMillis;
        final boolean preCreateAttach;
        final String logFile;

        private BridgeConfig(
                boolean enabled,
                int port,
                String token,
                String sessionId,
                int timeoutMillis,
                boolean preCreateAttach,
                String logFile
        ) {
            this.enabled = enabled;
            this.port = port;
            this.token = token;
            this.sessionId = sessionId;
            this.timeoutMillis = timeoutMillis;
            this.preCreateAttach = preCreateAttach;
            this.logFile = logFile;
        }

        /**
         * Used before install; its 30000 ms timeout matches the default in from, which also gives it
         * when port or token is missing.
         */
        static BridgeConfig disabled() {
            return new BridgeConfig(false, 0, "", "", 30000, false, "");
        }

        /**
         * Agent arguments take precedence over system properties for each key. A missing port or
         * token yields a disabled config that keeps only the session id, and a non-numeric port or
         * timeout throws NumberFormatException out of from and install.
         */
        static BridgeConfig from(String args) {
            Map<String, String> values = parseArgs(args);
            String portValue = firstNonBlank(values.get("port"), System.getProperty("dawn.windowBridge.port"));
            String tokenValue = firstNonBlank(values.get("token"), System.getProperty("dawn.windowBridge.token"));
            String sessionIdValue = firstNonBlank(
                    values.get("sessionId"),
                    System.getProperty("dawn.windowBridge.sessionId")
            );
            String timeoutValue = firstNonBlank(
                    values.get("timeoutMillis"),
                    System.getProperty("dawn.windowBridge.timeoutMillis")
            );
            String preCreateAttachValue = firstNonBlank(
                    values.get("preCreateAttach"),
                    System.getProperty("dawn.windowBridge.preCreateAttach")
            );
            String logFileValue = firstNonBlank(
                    values.get("logFile"),
                    System.getProperty("dawn.debug.hosting.logFile")
            );
            if (isBlank(portValue) || isBlank(tokenValue)) {
                return new BridgeConfig(false, 0, "", safeToken(sessionIdValue), 30000, false, "");
            }

            int parsedTimeout = isBlank(timeoutValue) ? 30000 : Integer.parseInt(timeoutValue);
            // Only "true", in any letter case, enables pre-create attach; any other value or none
            // leaves it off.
            boolean parsedPreCreateAttach = "true".equalsIgnoreCase(preCreateAttachValue);
            return new BridgeConfig(
                    true,
                    Integer.parseInt(portValue),
                    tokenValue,
                    isBlank(sessionIdValue) ? "unknown" : safeToken(sessionIdValue),
                    parsedTimeout,
                    parsedPreCreateAttach,
                    isBlank(logFileValue) ? "" : logFileValue
            );
        }

        /**
         * Splits on commas and then on the first '='; "port=5000, timeoutMillis=2000" gives two
         * trimmed keys, and parts without '=' or starting with it are skipped.
         */
        private static Map<String, String> parseArgs(String args) {
            Map<String, String> values = new HashMap<>();
            if (isBlank(args)) {
                return values;
            }
            for (String pair : args.split(",")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    values.put(pair.substring(0, equals).trim(), pair.substring(equals + 1).trim());
                }
            }
            return values;
        }
    }

    /**
     * Calls user32 functions through LWJGL's JNI helpers and function address lookup, loaded from
     * the game's class loader. Each focus read stores its findings in the outer lastWin32 fields
     * for diagnostics and for focusLostExternally.
     */
    private static final class Win32FocusReader {
        /**
         * Raw user32 function addresses, passed as the last argument to the JNI call helpers
         * below.
         */
        private final long getForegroundWindow;
        private final long getFocus;
        private final long getAncestor;
        private final long getWindowThreadProcessId;
        private final long getShellWindow;
        private final Method getAsyncKeyState;
        private final Method getCursorPos;
        private final Method getWindowRect;
        private final Method bringWindowToTop;
        private final long setForegroundWindow;
        private final long setActiveWindow;
        private final long setFocus;
        private final Method callIntPointer;
        private final Method callPointer;
        private final Method callPointerIntPointer;
        private final Method callPointerPointer;
        private final Method callPointerPointerPointer;
        private final Method memGetInt;
        private final Object point;
        private final Object rect;
        private final Method pointX;
        private final Method pointY;
        private final Method rectLeft;
        private final Method rectTop;
        private final Method rectRight;
        private final Method rectBottom;
        /**
         * Four-byte native buffer that GetWindowThreadProcessId writes the process id into; it is
         * allocated once and reused on every call.
         */
        private final long pidOutAddress;
        /**
         * Cached shell process id; 0 means unknown, so the lookup is tried again on the next call.
         */
        private int shellProcessId = 0;

        /**
         * Fails with ReflectiveOperationException if any LWJGL class or method is missing; callers
         * treat that as Win32 focus being unavailable.
         */
        Win32FocusReader(ClassLoader classLoader) throws ReflectiveOperationException {
            Class<?> user32Class = Class.forName("org.lwjgl.system.windows.User32", true, classLoader);
            Class<?> pointClass = Class.forName("org.lwjgl.system.windows.POINT", true, classLoader);
            Class<?> rectClass = Class.forName("org.lwjgl.system.windows.RECT", true, classLoader);
            Object user32Library = user32Class.getMethod("getLibrary").invoke(null);
            Class<?> functionProviderClass = Class.forName("org.lwjgl.system.FunctionProvider", true, classLoader);
            Class<?> apiUtilClass = Class.forName("org.lwjgl.system.APIUtil", true, classLoader);
            Method getFunctionAddress = apiUtilClass.getMethod(
                    "apiGetFunctionAddress",
                    functionProviderClass,
                    String.class
            );
            getForegroundWindow = (Long) getFunctionAddress.invoke(null, user32Library, "GetForegroundWindow");
            getFocus = (Long) getFunctionAddress.invoke(null, user32Library, "GetFocus");
            getAncestor = (Long) getFunctionAddress.invoke(null, user32Library, "GetAncestor");
            setForegroundWindow = (Long) getFunctionAddress.invoke(null, user32Library, "SetForegroundWindow");
            setActiveWindow = (Long) getFunctionAddress.invoke(null, user32Library, "SetActiveWindow");
            setFocus = (Long) getFunctionAddress.invoke(null, user32Library, "SetFocus");
            getWindowThreadProcessId = (Long) getFunctionAddress.invoke(null, user32Library, "GetWindowThreadProcessId");
            getShellWindow = (Long) getFunctionAddress.invoke(null, user32Library, "GetShellWindow");
            getAsyncKeyState = user32Class.getMethod("GetAsyncKeyState", int.class);
            getCursorPos = user32Class.getMethod("GetCursorPos", pointClass);
            getWindowRect = user32Class.getMethod("GetWindowRect", IntBuffer.class, long.class, rectClass);
            bringWindowToTop = user32Class.getMethod("BringWindowToTop", long.class);
            // POINT and RECT structs are allocated once with calloc and reused for every cursor
            // and rectangle query.
            point = pointClass.getMethod("calloc").invoke(null);
            rect = rectClass.getMethod("calloc").invoke(null);
            pointX = pointClass.getMethod("x");
            pointY = pointClass.getMethod("y");
            rectLeft = rectClass.getMethod("left");
            rectTop = rectClass.getMethod("top");
            rectRight = rectClass.getMethod("right");
            rectBottom = rectClass.getMethod("bottom");
            Class<?> jniClass = Class.forName("org.lwjgl.system.JNI", true, classLoader);
            // JNI helpers take the native arguments first and the function address last; callPI
            // returns an int, and the callP/PP/PPP variants return a pointer-sized long.
            callIntPointer = jniClass.getMethod("callPI", long.class, long.class);
            callPointer = jniClass.getMethod("callP", long.class);
            callPointerIntPointer = jniClass.getMethod("callPP", long.class, int.class, long.class);
            callPointerPointer = jniClass.getMethod("callPP", long.class, long.class);
            callPointerPointerPointer = jniClass.getMethod("callPPP", long.class, long.class, long.class);
            Class<?> memoryUtilClass = Class.forName("org.lwjgl.system.MemoryUtil", true, classLoader);
            pidOutAddress = (Long) memoryUtilClass.getMethod("nmemAllocChecked", long.class).invoke(null, 4L);
            memGetInt = memoryUtilClass.getMethod("memGetInt", long.class);
        }

        /**
         * Returns 0 for a zero window, a missing function address, or any call failure, so callers
         * cannot tell "no process" apart from "lookup failed".
         */
        int processIdOf(long window) {
            if (window == 0L || getWindowThreadProcessId == 0L) {
                return 0;
            }
            try {
                callPointerPointerPointer.invoke(null, window, pidOutAddress, getWindowThreadProcessId);
                return (Integer) memGetInt.invoke(null, pidOutAddress);
            } catch (Throwable throwable) {
                return 0;
            }
        }

        /**
         * A zero result is not cached, so a missing shell window is looked up again each time.
         */
        private int shellProcessId() {
            if (shellProcessId != 0) {
                return shellProcessId;
            }
            if (getShellWindow == 0L) {
                return 0;
            }
            try {
                long shellWindow = callPointer(getShellWindow);
                shellProcessId = processIdOf(shellWindow);
            } catch (Throwable throwable) {
                shellProcessId = 0;
            }
            return shellProcessId;
        }

        /**
         * False when the shell process id is unknown, so an unknown shell never marks a foreground
         * as transient.
         */
        boolean foregroundBelongsToShell(int foregroundProcessId) {
            int shell = shellProcessId();
            return shell != 0 && foregroundProcessId == shell;
        }

        /**
         * Focused means the hosted window is foreground itself, or its root is foreground while
         * the keyboard focus is the hosted window. Each call also refreshes the full Win32
         * snapshot.
         */
        boolean isFocused(long nativeWindow) throws ReflectiveOperationException {
            long foregroundWindow = callPointer(getForegroundWindow);
            long focusWindow = callPointer(getFocus);
            long hostedRootWindow = rootWindow(nativeWindow);
            lastWin32ForegroundWindow = foregroundWindow;
            lastWin32FocusWindow = focusWindow;
            lastWin32HostedRootWindow = hostedRootWindow;
            lastWin32ForegroundProcessId = processIdOf(foregroundWindow);
            lastWin32HostedRootProcessId = processIdOf(hostedRootWindow);
            lastWin32ForegroundTransient = isTransientForeground(foregroundWindow)
                    || foregroundBelongsToShell(lastWin32ForegroundProcessId);
            return foregroundWindow == nativeWindow
                    || hostedRootWindow != 0L && foregroundWindow == hostedRootWindow && focusWindow == nativeWindow;
        }

        /**
         * Like isFocused but drops the keyboard-focus condition, so a foreground root is enough.
         */
        boolean foregroundBelongsToHostedWindow(long nativeWindow) throws ReflectiveOperationException {
            long foregroundWindow = callPointer(getForegroundWindow);
            long focusWindow = callPointer(getFocus);
            long hostedRootWindow = rootWindow(nativeWindow);
            lastWin32ForegroundWindow = foregroundWindow;
            lastWin32FocusWindow = focusWindow;
            lastWin32HostedRootWindow = hostedRootWindow;
            lastWin32ForegroundProcessId = processIdOf(foregroundWindow);
            lastWin32HostedRootProcessId = processIdOf(hostedRootWindow);
            lastWin32ForegroundTransient = isTransientForeground(foregroundWindow)
                    || foregroundBelongsToShell(lastWin32ForegroundProcessId);
            return foregroundWindow == nativeWindow
                    || hostedRootWindow != 0L && foregroundWindow == hostedRootWindow;
        }

        /**
         * A missing foreground, a failed rectangle query, or a zero-sized or inverted rectangle
         * counts as transient, while a thrown error counts as not transient.
         */
        boolean isTransientForeground(long foregroundWindow) {
            if (foregroundWindow == 0L) {
                return true;
            }
            try {
                boolean hasRect = (Boolean) getWindowRect.invoke(null, null, foregroundWindow, rect);
                if (!hasRect) {
                    return true;
                }
                int left = (Integer) rectLeft.invoke(rect);
                int top = (Integer) rectTop.invoke(rect);
                int right = (Integer) rectRight.invoke(rect);
                int bottom = (Integer) rectBottom.invoke(rect);
                return right <= left || bottom <= top;
            } catch (Throwable throwable) {
                return false;
            }
        }

        /**
         * GetAsyncKeyState sets the top bit of the short while the key is down; masking 0x8000
         * tests that bit and ignores the low "pressed since last call" bit.
         */
        boolean isLeftMouseDown() throws ReflectiveOperationException {
            short state = (Short) getAsyncKeyState.invoke(null, VK_LBUTTON);
            return (state & 0x8000) != 0;
        }

        /**
         * Half-open rectangle test: with left 100 and right 900, x=100 is inside and x=900 is
         * outside. The cursor and rectangle are stored for the summaries only when both queries
         * succeed.
         */
        boolean isCursorInside(long nativeWindow) throws ReflectiveOperationException {
            boolean hasCursor = (Boolean) getCursorPos.invoke(null, point);
            boolean hasRect = (Boolean) getWindowRect.invoke(null, null, nativeWindow, rect);
            if (!hasCursor || !hasRect) {
                return false;
            }
            int x = (Integer) pointX.invoke(point);
            int y = (Integer) pointY.invoke(point);
            int left = (Integer) rectLeft.invoke(rect);
            int top = (Integer) rectTop.invoke(rect);
            int right = (Integer) rectRight.invoke(rect);
            int bottom = (Integer) rectBottom.invoke(rect);
            lastWin32CursorX = x;
            lastWin32CursorY = y;
            lastWin32WindowLeft = left;
            lastWin32WindowTop = top;
            lastWin32WindowRight = right;
            lastWin32WindowBottom = bottom;
            return x >= left && x < right && y >= top && y < bottom;
        }

        /**
         * Runs BringWindowToTop, SetForegroundWindow, SetActiveWindow and SetFocus in turn, then
         * reads foreground and focus again; success is any call reporting the hosted window, or
         * the foreground call returning non-zero.
         */
        boolean focusWindow(long nativeWindow) throws ReflectiveOperationException {
            bringWindowToTop.invoke(null, nativeWindow);
            int foregroundSet = (Integer) callIntPointer.invoke(null, nativeWindow, setForegroundWindow);
            long activeWindow = callPointer(nativeWindow, setActiveWindow);
            long focusWindow = callPointer(nativeWindow, setFocus);
            lastWin32ForegroundWindow = callPointer(getForegroundWindow);
            lastWin32FocusWindow = callPointer(getFocus);
            return foregroundSet != 0
                    || activeWindow == nativeWindow
                    || focusWindow == nativeWindow
                    || lastWin32ForegroundWindow == nativeWindow
                    || lastWin32FocusWindow == nativeWindow;
        }

        /**
         * Asks GetAncestor for the root window; a zero result falls back to the window itself,
         * while a zero window or a missing function gives 0.
         */
        private long rootWindow(long nativeWindow) throws ReflectiveOperationException {
            if (nativeWindow == 0L || getAncestor == 0L) {
                return 0L;
            }
            long root = (Long) callPointerIntPointer.invoke(null, nativeWindow, GA_ROOT, getAncestor);
            return root == 0L ? nativeWindow : root;
        }

        /**
         * Root-ancestor flag passed to GetAncestor in rootWindow.
         */
        private static final int GA_ROOT = 2;

        /**
         * Calls a no-argument native function and returns its pointer result; the two-argument
         * overload below passes one pointer argument first.
         */
        private long callPointer(long functionAddress) throws ReflectiveOperationException {
            return (Long) callPointer.invoke(null, functionAddress);
        }

        private long callPointer(long value, long functionAddress) throws ReflectiveOperationException {
            return (Long) callPointerPointer.invoke(null, value, functionAddress);
        }
    }
}
