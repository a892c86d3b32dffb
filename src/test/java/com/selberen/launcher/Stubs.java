/*
 * Prepares what the tests need from the stubs folder. install builds a temporary .minecraft with
 * the stub version JSONs and assets, compiles the stub game into the libraries path those JSONs
 * name, and points user.home at the temporary home. statusServer and launcherHost start separate
 * processes on a chosen loopback port and return only once the port accepts connections. freePort
 * picks such a port.
 */
package com.selberen.launcher;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.spi.ToolProvider;

/** Заглушки из stubs/ для тестов: установка игры во временном доме и запуск серверов на 127.0.0.1. */
final class Stubs {

    /**
     * Resolved against the working directory, so tests must run from the folder that contains
     * stubs.
     */
    static final Path DIR = Path.of("stubs").toAbsolutePath();

    /**
     * Делает home домашней папкой, кладёт в его .minecraft ссылки на версии и assets заглушки
     * и собирает jar заглушки игры по пути, который называют JSON версий. Возвращает папку SelbeRen.
     */
    static File install(Path home) throws IOException {
        Path game = home.resolve(".minecraft");
        Path jarDir = game.resolve("libraries/com/selberen/stub/stub-game/1.0");
        Files.createDirectories(jarDir);
        // versions and assets are links into the stubs folder rather than copies; libraries stays
        // a real folder because the stub jar is built inside it.
        Files.createSymbolicLink(game.resolve("versions"), DIR.resolve("game/versions"));
        Files.createSymbolicLink(game.resolve("assets"), DIR.resolve("game/assets"));
        String classes = home.resolve("stub-game").toString();
        // javac and jar run inside this JVM through ToolProvider, so the test runtime must be a
        // JDK that provides them.
        runTool("javac", "-d", classes, DIR.resolve("game/StubGame.java").toString());
        runTool("jar", "cf", jarDir.resolve("stub-game-1.0.jar").toString(), "-C", classes, ".");
        // This changes user.home for the whole test JVM and remains set after the test.
        System.setProperty("user.home", home.toString());
        return InstanceManager.getDefaultSelbeRenDir();
    }

    static Process statusServer(int port) throws Exception {
        String java = Path.of(System.getProperty("java.home"), "bin", "java").toString();
        // The java launcher runs the single source file directly; its arguments are port, online
        // count 3, max 20 and the MOTD that the tests check.
        return start(port, java, "stubs/StatusServer.java", String.valueOf(port), "3", "20", "Stub MOTD");
    }

    static Process launcherHost(int port) throws Exception {
        // Needs python3 on the PATH; the served root is stubs/launcher-host, so its files appear
        // at the host's top level.
        return start(port, "python3", "-m", "http.server", "--bind", "127.0.0.1", "--directory", "stubs/launcher-host", String.valueOf(port));
    }

    /**
     * The socket is closed on return, so the port is free for a caller to start something on, or
     * to use as a port where connections are refused.
     */
    static int freePort() throws IOException {
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            return socket.getLocalPort();
        }
    }

    private static void runTool(String name, String... args) {
        // orElseThrow fails when the runtime has no tool by that name; a non-zero exit code
        // becomes an IllegalStateException.
        int code = ToolProvider.findFirst(name).orElseThrow().run(System.out, System.err, args);
        if (code != 0) {
            throw new IllegalStateException(name + " завершился с кодом " + code);
        }
    }

    /** Запускает заглушку и ждёт, пока она не откроет порт. */
    private static Process start(int port, String... command) throws Exception {
        // The project root is the working directory so the relative stubs paths in the commands
        // resolve; output is discarded so a full pipe never stalls the child.
        Process process = new ProcessBuilder(command).directory(DIR.getParent().toFile())
                .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            try (Socket socket = new Socket()) {
                // Each attempt waits up to 500 ms and then 100 ms more, for at most 20 s. The loop
                // stops early if the child has already exited, and then kills it and rethrows the
                // last connection error.
                socket.connect(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 500);
                return process;
            } catch (IOException e) {
                if (!process.isAlive() || System.currentTimeMillis() > deadline) {
                    process.destroyForcibly();
                    throw e;
                }
                Thread.sleep(100);
            }
        }
    }
}
