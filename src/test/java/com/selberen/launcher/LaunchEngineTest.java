/*
 * Launches the stub game through LaunchEngine.launchGame and checks the child JVM from two sides.
 * One side is the lines it prints, which reach the log consumer: the signed user properties and
 * the program arguments. The other is the command line read back from ProcessHandle.info:
 * classpath, module path and system properties taken from the version JSONs. A second test checks
 * that a home with no version JSON makes launchGame throw FileNotFoundException.
 */
package com.selberen.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileNotFoundException;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LaunchEngineTest {

    @Test
    void launchGameSignsTheUserAndPassesClasspathVersionJvmArgsAndServer(@TempDir Path home) throws Exception {
        File gameDir = Stubs.install(home);
        // Nothing listens on this fresh port, so no remote host is reached while the game is
        // prepared.
        System.setProperty("selberen.launcherHost", "http://127.0.0.1:" + Stubs.freePort());
        // awaitLine iterates this list while the game's output lines are still being appended; a
        // copy-on-write list keeps that iteration free of ConcurrentModificationException.
        List<String> log = new CopyOnWriteArrayList<>();
        Process game = LaunchEngine.launchGame(gameDir, "Tester", "2G", "3G", "", "127.0.0.1:25599", log::add);
        try {
            // The regex captures the timestamp and token that the launcher passed as JVM
            // properties; the token must equal computeHmac over "Tester:" plus that timestamp,
            // e.g. "Tester:1234" for timestamp 1234.
            Matcher signed = Pattern.compile("-Dspellflex\\.launcher\\.user=Tester -Dspellflex\\.launcher\\.timestamp=(\\d+) "
                    + "-Dspellflex\\.launcher\\.token=(\\w+)").matcher(awaitLine(log, "[StubGame] JVM arguments: "));
            assertTrue(signed.find());
            assertEquals(LaunchEngine.computeHmac("Tester:" + signed.group(1), LaunchEngine.LAUNCHER_SECRET), signed.group(2));

            // ProcessHandle.Info may report no arguments on some platforms; orElseThrow then fails
            // the test rather than checking an empty list.
            List<String> command = List.of(game.info().arguments().orElseThrow());
            String libraries = new File(gameDir, "libraries").getAbsolutePath();
            assertEquals(libraries + "/com/selberen/stub/stub-game/1.0/stub-game-1.0.jar", command.get(command.indexOf("-cp") + 1));
            assertTrue(command.containsAll(List.of("-DlibraryDirectory=" + libraries, "-DignoreList=client-extra,neoforge-26.3.0.99.jar")));
            // The module path keeps the order modules then boot, joined by the platform path
            // separator.
            assertEquals(libraries + "/modules" + File.pathSeparator + libraries + "/boot", command.get(command.indexOf("-p") + 1));
            assertTrue(awaitLine(log, "[StubGame] program arguments: ").endsWith("--server 127.0.0.1 --port 25599"));
        } finally {
            // waitFor makes sure the game has exited before the temporary home is deleted.
            game.destroyForcibly().waitFor();
        }
    }

    @Test
    void launchGameThrowsWithoutTheVersionJson(@TempDir Path home) {
        // The fresh home holds no .minecraft, so no version JSON can be found.
        System.setProperty("user.home", home.toString());
        System.setProperty("selberen.launcherHost", "http://127.0.0.1:1");
        assertThrows(FileNotFoundException.class, () -> LaunchEngine.launchGame(
                InstanceManager.getDefaultSelbeRenDir(), "Tester", "2G", "4G", "", "", line -> {}));
    }

    /**
     * Polls the log every 100 ms up to 300 times, about 30 s, and fails with the whole log if no
     * line starts with the prefix.
     */
    private static String awaitLine(List<String> log, String prefix) throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            for (String line : log) {
                if (line.startsWith(prefix)) {
                    return line;
                }
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Нет строки " + prefix + " в " + log);
    }
}
