/*
 * Tests an agent that attaches to a game JVM, reports its GLFW window to a launcher over a
 * loopback socket, and alters some window calls. The main test starts Xvfb, a socket server that
 * plays the launcher, and a child JVM running this class's main. That child attaches the agent and
 * makes the window calls a game makes. The test then checks the lines the launcher received, the
 * game's output and the agent's log file. The other tests call agent helpers directly: argument
 * checks, advice failure, log size limits and the stripping of MixinMerged annotations from GLFW's
 * class bytes.
 */
package gg.telvavio.launcher.windowbridge;

import static net.bytebuddy.matcher.ElementMatchers.named;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static org.lwjgl.glfw.GLFW.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.bytebuddy.ByteBuddy;
import net.bytebuddy.agent.ByteBuddyAgent;
import net.bytebuddy.asm.Advice;
import net.bytebuddy.dynamic.loading.ClassLoadingStrategy;
import net.bytebuddy.jar.asm.AnnotationVisitor;
import net.bytebuddy.jar.asm.ClassReader;
import net.bytebuddy.jar.asm.ClassVisitor;
import net.bytebuddy.jar.asm.ClassWriter;
import net.bytebuddy.jar.asm.MethodVisitor;
import net.bytebuddy.jar.asm.Opcodes;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.lwjgl.glfw.GLFWVidMode;

class DawnWindowBridgeAgentTest {
    /**
     * Annotation type descriptor in internal form, used both to write test classes and to check
     * that it is removed.
     */
    private static final String MIXIN_MERGED = "Lorg/spongepowered/asm/mixin/transformer/meta/MixinMerged;";

    /**
     * Written by the test thread while it reads game output and read by the answer threads, hence
     * volatile. Once the game prints its focus attribute, later input-capture queries are refused.
     */
    private volatile boolean captureAllowed = true;

    /** The game JVM: gets the agent through agentmain, then makes the window calls a game makes. */
    public static void main(String[] args) throws Exception {
        // args[0] is the comma-separated port, token and logFile string. ByteBuddyAgent.install
        // needs the allowAttachSelf property the parent sets on this JVM.
        DawnWindowBridgeAgent.agentmain(args[0], ByteBuddyAgent.install());
        glfwInit();
        long monitor = glfwGetPrimaryMonitor();
        GLFWVidMode mode = glfwGetVideoMode(monitor);
        // GLFW_NO_API creates no OpenGL context, so the window can be made on the virtual display.
        glfwWindowHint(GLFW_CLIENT_API, GLFW_NO_API);
        // Passing a monitor asks for a fullscreen window; the parent expects the agent to make it
        // windowed.
        long window = glfwCreateWindow(mode.width(), mode.height(), "game", monitor, 0L);
        // The parent reads these focused= lines to check the order of focus changes.
        glfwSetWindowFocusCallback(window, (w, focused) -> System.out.println("focused=" + focused));
        poll(1500);
        // Disabling the cursor is expected to send a CURSOR_MODE line ending in mode=DISABLED.
        glfwSetInputMode(window, GLFW_CURSOR, GLFW_CURSOR_DISABLED);
        // The parent takes this line as the point to refuse input capture and as the anchor for
        // the focus checks.
        System.out.println("GLFW_FOCUSED " + glfwGetWindowAttrib(window, GLFW_FOCUSED));
        glfwSetWindowMonitor(window, monitor, 0, 0, mode.width(), mode.height(), mode.refreshRate());
        // The parent expects the agent to suppress this decoration change.
        glfwSetWindowAttrib(window, GLFW_DECORATED, GLFW_FALSE);
        poll(2000);
        glfwTerminate();
    }

    private static void poll(long millis) throws InterruptedException {
        // Pumps GLFW events every 20 ms until the time is up, so callbacks and agent traffic can
        // run.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; Thread.sleep(20)) {
            glfwPollEvents();
        }
    }

    @Test
    void gameWindowIsHandedToTheLauncher(@TempDir Path dir) throws Exception {
        // The test is skipped, not failed, when no executable Xvfb is on PATH.
        assumeTrue(Stream.of(System.getenv("PATH").split(File.pathSeparator))
                .anyMatch(p -> Files.isExecutable(Paths.get(p, "Xvfb"))), "no Xvfb installed");
        // -displayfd 1 makes Xvfb write the display number it chose to stdout, read below, so it
        // never takes a display already in use.
        Process xvfb = new ProcessBuilder("Xvfb", "-displayfd", "1", "-nolisten", "tcp", "-screen", "0", "1280x720x24")
                .redirectError(ProcessBuilder.Redirect.DISCARD).start();
        // Answer threads append to received concurrently, so it is copy-on-write; output is only
        // touched by the test thread.
        List<String> received = new CopyOnWriteArrayList<>();
        List<String> output = new ArrayList<>();
        Path log = dir.resolve("agent.log");
        try (ServerSocket launcher = new ServerSocket(0, 50, InetAddress.getLoopbackAddress())) {
            String display = new BufferedReader(new InputStreamReader(xvfb.getInputStream())).readLine();
            // Starts one answer thread per connection. accept throws once the try block closes the
            // launcher socket, which ends the loop, and being a daemon it cannot hold the JVM
            // open.
            Thread accepting = new Thread(() -> {
                while (true) {
                    try {
                        Socket socket = launcher.accept();
                        new Thread(() -> answer(socket, received)).start();
                    } catch (Exception closed) {
                        return;
                    }
                }
            });
            accepting.setDaemon(true);
            accepting.start();
            // The child uses the same java binary and classpath and runs this class's main.
            // maxBytes=2000 keeps the agent log small enough to force the rotation checked at the
            // end.
            ProcessBuilder builder = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                    "-Djdk.attach.allowAttachSelf=true", "-Ddawn.debug.hosting.maxBytes=2000",
                    "-cp", System.getProperty("java.class.path"), getClass().getName(),
                    "port=" + launcher.getLocalPort() + ",token=t0k,logFile=" + log).redirectErrorStream(true);
            // Points the child's GLFW at the Xvfb display.
            builder.environment().put("DISPLAY", ":" + display);
            Process game = builder.start();
            // Reads the merged stdout and stderr until the child closes them, so agent messages
            // printed to stderr are in output too.
            try (BufferedReader lines = new BufferedReader(new InputStreamReader(game.getInputStream()))) {
                for (String line; (line = lines.readLine()) != null; ) {
                    output.add(line);
                    if (line.startsWith("GLFW_FOCUSED")) {
                        captureAllowed = false;
                    }
                }
            }
            assertTrue(game.waitFor(30, TimeUnit.SECONDS));
        } finally {
            // Xvfb is killed even when the child or an assertion fails.
            xvfb.destroy();
        }
        String all = String.join("\n", output);
        // The hello line must carry the token and a native handle written without a leading zero,
        // so a handle of 0 fails.
        assertTrue(received.stream().anyMatch(l -> l.matches("DAWN_WINDOW_BRIDGE_V1 token=t0k .* native=[1-9][0-9]* platform=linux")), all);
        assertTrue(received.stream().anyMatch(l -> l.startsWith("DAWN_WINDOW_BRIDGE_ACTIVE ")), all);
        assertTrue(received.stream().anyMatch(l -> l.startsWith("DAWN_WINDOW_BRIDGE_CURSOR_MODE ") && l.endsWith(" mode=DISABLED")), all);
        assertTrue(received.stream().anyMatch(l -> l.startsWith("DAWN_WINDOW_BRIDGE_FULLSCREEN ") && l.endsWith(" enabled=true")), all);
        int focused = output.indexOf("GLFW_FOCUSED 1");
        // Within the lines before "GLFW_FOCUSED 1", the first focused=false must come before the
        // first focused=true; an absent line counts as index -1.
        assertTrue(focused > 0 && output.subList(0, focused).indexOf("focused=false") < output.subList(0, focused).indexOf("focused=true"), all);
        // The last focus change must be a loss, after capture was refused; get throws if no focus
        // line was printed.
        assertEquals("focused=false", output.stream().filter(l -> l.startsWith("focused=")).reduce((a, b) -> b).get(), all);
        assertTrue(all.contains("forcing hosted GLFW window creation to windowed"), all);
        assertTrue(all.contains("suppressed hosted GLFW decoration change"), all);
        assertTrue(Files.readString(log).contains("host disabled input capture"));
        // With a 2000-byte limit the live log stays at or under it and a rotated agent.log.1
        // exists.
        assertTrue(Files.size(log) <= 2000 && Files.exists(dir.resolve("agent.log.1")));
    }

    /**
     * Sends one reply line per received line, chosen by the line's first word. INPUT_CAPTURE gets
     * captureAllowed as it stands at that moment, and unknown words get OK.
     */
    private void answer(Socket connection, List<String> received) {
        try (Socket socket = connection;
             BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream()));
             PrintWriter out = new PrintWriter(socket.getOutputStream(), true)) {
            for (String line; (line = in.readLine()) != null; ) {
                received.add(line);
                String keyword = line.split(" ")[0];
                out.println(keyword.equals("DAWN_WINDOW_BRIDGE_V1") ? "ATTACHED"
                        : keyword.equals("DAWN_WINDOW_BRIDGE_ACTIVE") ? "ACTIVE_ACK"
                        : keyword.equals("DAWN_WINDOW_BRIDGE_INPUT_CAPTURE") ? keyword + " allowed=" + captureAllowed
                        : keyword.equals("DAWN_WINDOW_BRIDGE_FULLSCREEN") ? keyword + " accepted=true"
                        : "OK");
            }
        } catch (Exception ignored) {
            // The agent closed the connection.
        }
    }

    @Test
    void bridgeIsEnabledOnlyWithPortAndToken() {
        // Stderr is captured because the disabled message is written there.
        PrintStream err = System.err;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setErr(new PrintStream(captured, true));
        try {
            DawnWindowBridgeAgent.agentmain("port=4000", null);
            DawnWindowBridgeAgent.agentmain("token=t0k,sessionId=sess-9", null);
        } finally {
            System.setErr(err);
        }
        // Each line is cut after its first "] " prefix; the session comes from sessionId, or is
        // "unknown" without it.
        assertEquals(List.of("disabled; missing port/token session=unknown", "disabled; missing port/token session=sess-9"),
                captured.toString().lines().map(l -> l.substring(l.indexOf("] ") + 2)).toList());
        // After these disabled starts, a monitor handle of 42 is not forced windowed.
        assertFalse(DawnWindowBridgeAgent.shouldForceCreateWindowed(42L));
    }

    /** Stands in for GLFW's class, so that the creation advice is inlined into another class. */
    public static class CreateWindowTarget {
        public static long glfwCreateWindow(int width, int height, CharSequence title, long monitor, long share) {
            // A fixed 7 shows that the original body ran.
            return 7L;
        }
    }

    @Test
    void createWindowAdviceFailureLetsTheOriginalCallComplete() throws Exception {
        // The copy with the advice inlined is loaded child-first into a new loader, so
        // CreateWindowTarget itself stays unchanged.
        Class<?> woven = new ByteBuddy().redefine(CreateWindowTarget.class)
                .visit(Advice.to(GlfwCreateWindowAdvice.class).on(named("glfwCreateWindow")))
                .make().load(getClass().getClassLoader(), ClassLoadingStrategy.Default.CHILD_FIRST).getLoaded();
        PrintStream err = System.err;
        try {
            // Port and token are both given here, unlike the disabled starts above.
            DawnWindowBridgeAgent.agentmain("port=1,token=t0k", ByteBuddyAgent.install());
            // Every agent log call now throws, so each agent call made by the advice fails.
            System.setErr(null);
            // A non-zero monitor takes the advice's fullscreen path, yet the call still returns
            // the original 7.
            assertEquals(7L, woven.getMethod("glfwCreateWindow", int.class, int.class, CharSequence.class, long.class, long.class)
                    .invoke(null, 1, 1, "game", 5L, 0L));
        } finally {
            System.setErr(err);
            // An empty argument has neither port nor token, so the agent goes back to the disabled
            // state for later tests.
            DawnWindowBridgeAgent.agentmain("", null);
        }
    }

    @Test
    void logFileSizeFigures() {
        // Surrounding spaces are trimmed; null, zero, negative and non-numeric values fall back to
        // 8 MiB, which is 8388608.
        assertEquals(4096L, DawnWindowBridgeAgent.configuredLogMaxBytes(" 4096 "));
        for (String fallback : new String[] {null, "0", "-5", "abc"}) {
            assertEquals(8L * 1024 * 1024, DawnWindowBridgeAgent.configuredLogMaxBytes(fallback));
        }
        // 8388000 + 700 = 8388700 is over 8388608, so the log rotates.
        assertTrue(DawnWindowBridgeAgent.shouldRotateLog(8_388_000L, 700, 8_388_608L));
        // 8387908 + 700 = 8388608 exactly fills the limit, so there is no rotation.
        assertFalse(DawnWindowBridgeAgent.shouldRotateLog(8_387_908L, 700, 8_388_608L));
        // An entry larger than the whole limit can never be stored.
        assertFalse(DawnWindowBridgeAgent.canStoreLogEntry(8193, 8192L));
        // Rotating an empty file would not make room for an oversized entry, so it does not
        // rotate.
        assertFalse(DawnWindowBridgeAgent.shouldRotateLog(0L, 8193, 8192L));
        String bounded = DawnWindowBridgeAgent.boundedLogLine("x".repeat(9000));
        // The 15-character suffix "... [truncated]" counts toward 8192, which leaves 8177 x's.
        assertEquals(8192, bounded.length());
        assertTrue(bounded.endsWith("x... [truncated]"));
    }

    @Test
    void mixinMergedIsStrippedFromGlfwOnly() {
        byte[] glfw = annotatedClass("org/lwjgl/glfw/GLFW");
        byte[] stripped = DawnWindowBridgeAgent.stripMixinMergedAnnotations("org/lwjgl/glfw/GLFW", glfw);
        // Class, method and parameter MixinMerged annotations all go; only the two "Lkept;"
        // remain.
        assertEquals(List.of("Lkept;", "Lkept;"), annotations(stripped));
        // Bytes with nothing to strip come back as the same array.
        assertSame(stripped, DawnWindowBridgeAgent.stripMixinMergedAnnotations("org/lwjgl/glfw/GLFW", stripped));
        byte[] other = annotatedClass("org/lwjgl/Other");
        // A class other than GLFW is returned untouched, even with MixinMerged present.
        assertSame(other, DawnWindowBridgeAgent.stripMixinMergedAnnotations("org/lwjgl/Other", other));
    }

    private static byte[] annotatedClass(String name) {
        // Flags 0 compute no frames or maxima, which is enough here because the only method is
        // abstract and has no code.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, name, null, "java/lang/Object", null);
        writer.visitAnnotation(MIXIN_MERGED, false).visitEnd();
        writer.visitAnnotation("Lkept;", true).visitEnd();
        // The method carries MixinMerged on itself and on its parameter, plus a kept annotation.
        MethodVisitor method = writer.visitMethod(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC | Opcodes.ACC_ABSTRACT, "glfwInit", "(J)Z", null, null);
        method.visitAnnotation(MIXIN_MERGED, false).visitEnd();
        method.visitParameterAnnotation(0, MIXIN_MERGED, false);
        method.visitAnnotation("Lkept;", true).visitEnd();
        method.visitEnd();
        writer.visitEnd();
        return writer.toByteArray();
    }

    private static List<String> annotations(byte[] classFile) {
        List<String> found = new ArrayList<>();
        // Collects annotation descriptors in visit order; returning null skips their values.
        new ClassReader(classFile).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                found.add(descriptor);
                return null;
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String descriptor, String signature, String[] exceptions) {
                return new MethodVisitor(Opcodes.ASM9) {
                    @Override
                    public AnnotationVisitor visitAnnotation(String annotationDescriptor, boolean visible) {
                        found.add(annotationDescriptor);
                        return null;
                    }

                    @Override
                    public AnnotationVisitor visitParameterAnnotation(int parameter, String annotationDescriptor, boolean visible) {
                        found.add(annotationDescriptor);
                        return null;
                    }
                };
            }
        }, 0);
        return found;
    }
}
