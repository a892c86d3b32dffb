// Stand-in for the game: the main class that the version JSONs in stubs/game/versions name.
// Prints its program arguments, its JVM arguments and whether the guard mod is in its --gameDir,
// then stays up until stopped, or exits with code 0 after STUB_GAME_SECONDS seconds (default 30).
import java.io.File;
import java.lang.management.ManagementFactory;
import java.util.Arrays;

public class StubGame {

    public static void main(String[] args) throws InterruptedException {
        // Unlike the real game, this opens no window and only reports how it was launched.
        System.out.println("[StubGame] program arguments: " + String.join(" ", args));
        System.out.println("[StubGame] JVM arguments: " + String.join(" ", ManagementFactory.getRuntimeMXBean().getInputArguments()));
        File gameDir = new File(args[Arrays.asList(args).indexOf("--gameDir") + 1]);
        System.out.println("[StubGame] mods/SelbeRen_Guard-1.0.0.jar present: " + new File(gameDir, "mods/SelbeRen_Guard-1.0.0.jar").isFile());
        String seconds = System.getenv("STUB_GAME_SECONDS");
        Thread.sleep(1000L * (seconds == null ? 30 : Integer.parseInt(seconds)));
    }
}
