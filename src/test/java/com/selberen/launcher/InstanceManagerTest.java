/*
 * Runs InstanceManager against a temporary home built by Stubs.install and against local HTTP
 * endpoints. The first test checks three things about ensureEnvironment: it builds the folder
 * tree, links libraries and assets back to getOfficialMinecraftDir, and copies the version JSON
 * files instead of linking them. The second test drives syncRemoteFiles three ways and reads the
 * outcome from the log lines it passes to the consumer: a python http.server serving
 * stubs/launcher-host, a port with nothing listening, and a raw socket that drops the body partway
 * through.
 */
package com.selberen.launcher;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class InstanceManagerTest {

    @Test
    void ensureEnvironmentMakesFoldersLinksLibrariesAndAssetsAndCopiesVersions(@TempDir Path home) throws Exception {
        File gameDir = Stubs.install(home);
        InstanceManager.ensureEnvironment(gameDir);

        for (String sub : List.of("mods", "config", "versions", "logs", "saves", "resourcepacks")) {
            assertTrue(new File(gameDir, sub).isDirectory(), sub);
        }
        Path official = InstanceManager.getOfficialMinecraftDir().toPath();
        // readSymbolicLink throws when the path is not a link, so this checks both that a link
        // exists and that it points at the official libraries folder.
        assertEquals(official.resolve("libraries"), Files.readSymbolicLink(gameDir.toPath().resolve("libraries")));
        assertEquals(official.resolve("assets"), Files.readSymbolicLink(gameDir.toPath().resolve("assets")));
        for (String json : List.of("26.3/26.3.json", "neoforge-26.3.0.99/neoforge-26.3.0.99.json")) {
            Path copy = gameDir.toPath().resolve("versions/" + json);
            // Stubs.install makes .minecraft/versions a symlink into stubs, so a linked parent
            // here would mean the version was reused rather than copied.
            assertFalse(Files.isSymbolicLink(copy.getParent()), json);
            // Contents must match byte for byte with the stub JSON the link leads to.
            assertEquals(Files.readString(Stubs.DIR.resolve("game/versions/" + json)), Files.readString(copy));
        }
    }

    @Test
    void syncRemoteFilesDownloadsTheModOnceAndLogsAnUnreachableHostOrACutDownload(@TempDir Path dir) throws Exception {
        int port = Stubs.freePort();
        Process host = Stubs.launcherHost(port);
        List<String> log = new ArrayList<>();
        try {
            InstanceManager.syncRemoteFiles(dir.resolve("a").toFile(), "http://127.0.0.1:" + port, log::add);
            // The downloaded mod must equal the file served from stubs/launcher-host/client/mods.
            assertArrayEquals(Files.readAllBytes(Stubs.DIR.resolve("launcher-host/client/mods/SelbeRen_Guard-1.0.0.jar")),
                    Files.readAllBytes(dir.resolve("a/mods/SelbeRen_Guard-1.0.0.jar")));

            log.clear();
            // A second sync into the same folder, with the mod already present, must log nothing;
            // an empty log is how the test sees that nothing was fetched again.
            InstanceManager.syncRemoteFiles(dir.resolve("a").toFile(), "http://127.0.0.1:" + port, log::add);
            assertEquals(List.of(), log);
        } finally {
            host.destroyForcibly();
        }

        // freePort has already closed its socket, so the connection to this port is refused and
        // the sync must log an error and leave folder b without the mod.
        InstanceManager.syncRemoteFiles(dir.resolve("b").toFile(), "http://127.0.0.1:" + Stubs.freePort(), log::add);
        assertTrue(log.get(log.size() - 1).startsWith("[Синхронизация] Ошибка загрузки с сервера: "), log.toString());
        assertFalse(Files.exists(dir.resolve("b/mods/SelbeRen_Guard-1.0.0.jar")));

        // Связь обрывается посреди файла: недокачанный мод не остаётся в папке
        try (ServerSocket cut = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // This thread serves exactly one connection. It reads the request, announces a
            // 1000-byte body but sends only two bytes, and then try-with-resources closes the
            // socket, which ends the body early.
            new Thread(() -> {
                try (Socket client = cut.accept()) {
                    client.getInputStream().read(new byte[4096]);
                    client.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 1000\r\n\r\nPK".getBytes());
                } catch (IOException ignored) {}
            }).start();
            // This call returns only after the client sees the early close, so the log check after
            // the try block sees its result.
            InstanceManager.syncRemoteFiles(dir.resolve("c").toFile(), "http://127.0.0.1:" + cut.getLocalPort(), log::add);
        }
        assertTrue(log.get(log.size() - 1).startsWith("[Синхронизация] Ошибка загрузки с сервера: "), log.toString());
        // The cut download must not leave a partial jar under the mod's name.
        assertFalse(Files.exists(dir.resolve("c/mods/SelbeRen_Guard-1.0.0.jar")));
    }
}
