/*
 * Stand-in for the launcher that hosts a game window: it listens on 127.0.0.1 for the window-bridge
 * agent (013_gg), prints every line it gets and answers each one as the launcher would, but lends
 * no window of its own. Typing "off" or "on" at its console switches input capture.
 * Usage: LauncherStandIn <port> <token>
 */
package com.lanbelor.stubs.launcher;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public final class LauncherStandIn {
    private static volatile boolean captureAllowed = true;

    private LauncherStandIn() {
    }

    public static void main(String[] args) throws Exception {
        String token = args[1];
        Thread console = new Thread(LauncherStandIn::readConsole);
        console.setDaemon(true);
        console.start();
        try (ServerSocket server = new ServerSocket(Integer.parseInt(args[0]), 50, InetAddress.getLoopbackAddress())) {
            System.out.println("listening on 127.0.0.1:" + server.getLocalPort() + "; type off/on to switch input capture");
            while (true) {
                // One thread per connection: the agent keeps its handover open while it asks again.
                Socket socket = server.accept();
                new Thread(() -> serve(socket, token)).start();
            }
        }
    }

    private static void serve(Socket connection, String token) {
        try (Socket socket = connection) {
            BufferedReader in = new BufferedReader(new InputStreamReader(socket.getInputStream(), StandardCharsets.UTF_8));
            PrintWriter out = new PrintWriter(socket.getOutputStream(), true, StandardCharsets.UTF_8);
            String line;
            while ((line = in.readLine()) != null) {
                System.out.println("< " + line);
                // A wrong token gets no answer: the connection is just closed.
                String answer = (" " + line + " ").contains(" token=" + token + " ") ? answer(line.split(" ")[0]) : null;
                if (answer == null) {
                    break;
                }
                out.println(answer);
            }
        } catch (Exception e) {
            System.out.println("connection failed: " + e);
        }
    }

    /** The reply the agent expects for a request keyword, or null to just close. */
    private static String answer(String keyword) {
        switch (keyword) {
            case "DAWN_WINDOW_BRIDGE_V1":
                return "ATTACHED";
            case "DAWN_WINDOW_BRIDGE_ACTIVE":
                return "ACTIVE_ACK";
            case "DAWN_WINDOW_BRIDGE_INPUT_CAPTURE":
                return "DAWN_WINDOW_BRIDGE_INPUT_CAPTURE allowed=" + captureAllowed;
            case "DAWN_WINDOW_BRIDGE_CURSOR_MODE":
                return "CURSOR_MODE_ACK";
            case "DAWN_WINDOW_BRIDGE_FULLSCREEN":
                return "DAWN_WINDOW_BRIDGE_FULLSCREEN accepted=true";
            case "DAWN_WINDOW_BRIDGE_FOCUS":
                return "FOCUS_REQUESTED";
            case "DAWN_WINDOW_BRIDGE_PRECREATE":
                // No window to lend, so the agent falls back to creating its own.
                return "DAWN_WINDOW_BRIDGE_HOST";
            default:
                return null;
        }
    }

    private static void readConsole() {
        try (BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
            String line;
            while ((line = console.readLine()) != null) {
                if (line.trim().equals("on") || line.trim().equals("off")) {
                    captureAllowed = line.trim().equals("on");
                    System.out.println("input capture allowed=" + captureAllowed);
                }
            }
        } catch (Exception e) {
            System.out.println("console closed: " + e);
        }
    }
}
