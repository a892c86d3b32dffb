/*
 * Drives the real SelbeRenLauncherApp window through Swing. Each test points user.home at a
 * temporary folder, calls main, takes the showing frame, then finds fields, buttons, labels and
 * the console by type and current text. Reads and direct clicks run on the event dispatch thread
 * through onEdt, and await re-checks a condition there every 100 ms for up to 10 s. A click that
 * opens a modal JOptionPane is posted with invokeLater, because doClick inside invokeAndWait would
 * block until the dialog closed; the test then finds the dialog among the open windows and answers
 * it by setting its value.
 */
package com.selberen.launcher;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Окно лаунчера под дисплеем (Xvfb): поля и кнопки нажимаются так, как это делает игрок. */
class SelbeRenLauncherAppTest {

    /**
     * Set by open; stays null if the frame never appeared, which the teardown checks.
     */
    private SelbeRenLauncherApp app;

    @AfterEach
    void closeWindowAndStandIns() throws Exception {
        // Kills every child process of the test JVM, including the status server and launcher host
        // that some tests start without keeping the Process handle, and the game started by Play.
        ProcessHandle.current().descendants().forEach(ProcessHandle::destroyForcibly);
        if (app != null) {
            // dispose runs on the event dispatch thread like every other access to the window.
            onEdt(() -> { app.dispose(); return null; });
        }
    }

    @Test
    void opensWithTheStartLinesAndPingsAtOnce(@TempDir Path home) throws Exception {
        open(home);
        // The console must hold exactly these two lines, with the working directory derived from
        // the temporary user.home.
        assertEquals("[SelbeRen Launcher] Инициализирован Java / Linux Edition.\n"
                + "[SelbeRen Launcher] Рабочая директория: " + home.resolve(".selberen") + "\n", console());
        // The form's default host gives no answer in the test, so the ping made on opening must
        // end in the offline status.
        await(() -> statusLabel().getText().equals("● Оффлайн"));
    }

    @Test
    void refreshShowsTheServerOnline(@TempDir Path home) throws Exception {
        int port = Stubs.freePort();
        Stubs.statusServer(port);
        open(home);
        // Waiting for the first offline result means the later online status can only come from
        // the refresh click below.
        await(() -> statusLabel().getText().equals("● Оффлайн"));
        onEdt(() -> {
            // field finds a text field by its current text, so these lookups work only while the
            // defaults are still in place; after setText the old text no longer matches.
            field("game-host.example").setText("127.0.0.1");
            field("25565").setText(String.valueOf(port));
            button("🔄").doClick();
            return null;
        });
        // 3/20 are the online and max counts passed to Stubs.statusServer.
        await(() -> statusLabel().getText().equals("● Онлайн (3/20)"));
        // The latency label is found by its " ms" suffix, then its whole text must be digits
        // followed by " ms".
        assertTrue(onEdt(() -> find(app, JLabel.class, l -> l.getText().endsWith(" ms")).getText()).matches("\\d+ ms"));
    }

    @Test
    void playStartsTheGameWithTheFormAndASecondClickStopsIt(@TempDir Path home) throws Exception {
        Stubs.install(home);
        int hostPort = Stubs.freePort();
        Stubs.launcherHost(hostPort);
        System.setProperty("selberen.launcherHost", "http://127.0.0.1:" + hostPort);
        open(home);
        onEdt(() -> {
            field("SpellWarrior").setText("Tester");
            field("game-host.example").setText("127.0.0.1");
            field("25565").setText("25599");
            // Setting the first slider to 3 must show "3 GB" and later give the game -Xmx3G.
            find(app, JSlider.class, s -> true).setValue(3);
            return null;
        });
        assertTrue(onEdt(() -> find(app, JLabel.class, l -> l.getText().equals("3 GB")) != null));

        onEdt(() -> { button("ИГРАТЬ").doClick(); return null; });
        // The console must show the launch command from the form, and the stub game's line that
        // the mod synced from the launcher host is in its game folder; the button must then read
        // ОСТАНОВИТЬ.
        await(() -> console().contains("--username Tester ") && console().contains(" -Xmx3G ")
                && console().contains("--server 127.0.0.1 --port 25599")
                && console().contains("mods/SelbeRen_Guard-1.0.0.jar present: true")
                && button("ОСТАНОВИТЬ") != null);

        // Posted with invokeLater because Stop opens a modal confirmation, and doClick would not
        // return until it closed.
        SwingUtilities.invokeLater(() -> button("ОСТАНОВИТЬ").doClick());
        await(() -> optionPane() != null);
        // Setting the pane's value closes its dialog as a click on Yes would.
        onEdt(() -> { optionPane().setValue(JOptionPane.YES_OPTION); return null; });
        // 137 is 128 plus signal 9, the exit value Java reports on Linux for a process killed
        // forcibly.
        await(() -> console().contains("[SelbeRen Launcher] Игра была остановлена пользователем.")
                && console().contains("[SelbeRen Launcher] Игра завершилась с кодом: 137")
                && button("ИГРАТЬ") != null);
    }

    @Test
    void blankNicknameShowsAnErrorAndStartsNothing(@TempDir Path home) throws Exception {
        open(home);
        // A nickname of only spaces must be refused like an empty one.
        onEdt(() -> { field("SpellWarrior").setText("   "); return null; });
        // The error is a modal message box, so the click is posted rather than run through
        // invokeAndWait.
        SwingUtilities.invokeLater(() -> button("ИГРАТЬ").doClick());
        await(() -> optionPane() != null);
        assertEquals("Пожалуйста, введите никнейм игрока!", onEdt(() -> optionPane().getMessage()));
        onEdt(() -> { optionPane().setValue(JOptionPane.OK_OPTION); return null; });
        await(() -> optionPane() == null);
        assertTrue(onEdt(() -> button("ИГРАТЬ").isEnabled()));
        // open does not create the working folder, so its absence shows the refused click started
        // no preparation.
        assertFalse(home.resolve(".selberen").toFile().exists());
    }

    @Test
    void openButtonCreatesTheSelbeRenFolder(@TempDir Path home) throws Exception {
        open(home);
        onEdt(() -> { button("Открыть").doClick(); return null; });
        assertTrue(new File(home.toFile(), ".selberen").isDirectory());
    }

    private void open(Path home) throws Exception {
        System.setProperty("user.home", home.toString());
        // user.home is set first, so the app derives its working folder from the temporary home.
        SelbeRenLauncherApp.main(new String[0]);
        await(() -> {
            for (Frame frame : Frame.getFrames()) {
                if (frame instanceof SelbeRenLauncherApp && frame.isShowing()) {
                    app = (SelbeRenLauncherApp) frame;
                }
            }
            // A non-empty console means the start lines are written before any test reads them.
            return app != null && !console().isEmpty();
        });
    }

    private String console() {
        // The first text area in the window is taken as the console.
        return find(app, JTextArea.class, area -> true).getText();
    }

    private JLabel statusLabel() {
        return find(app, JLabel.class, label -> label.getText().startsWith("● "));
    }

    private JTextField field(String text) {
        return find(app, JTextField.class, field -> field.getText().equals(text));
    }

    private JButton button(String text) {
        // contains, so a button whose label has symbols around the word still matches.
        return find(app, JButton.class, button -> button.getText().contains(text));
    }

    /**
     * Returns the pane of the first showing dialog, or null when none is shown, which await uses
     * to see a dialog open and close.
     */
    private static JOptionPane optionPane() {
        for (Window window : Window.getWindows()) {
            if (window instanceof JDialog && window.isShowing()) {
                return find((JDialog) window, JOptionPane.class, pane -> true);
            }
        }
        return null;
    }

    /**
     * Depth-first search in component order; the first match wins and null means none. A caller
     * that dereferences the result throws, and that ends await at once instead of retrying.
     */
    private static <T extends Component> T find(Container root, Class<T> type, Predicate<T> test) {
        for (Component child : root.getComponents()) {
            if (type.isInstance(child) && test.test(type.cast(child))) {
                return type.cast(child);
            }
            if (child instanceof Container) {
                T found = find((Container) child, type, test);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static <T> T onEdt(Callable<T> call) throws Exception {
        // invokeAndWait runs the task on the event dispatch thread and returns once it has run;
        // get then returns its result or rethrows its exception wrapped in ExecutionException.
        // This must not itself be called from the event dispatch thread.
        FutureTask<T> task = new FutureTask<>(call);
        SwingUtilities.invokeAndWait(task);
        return task.get();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // 10 с: меньше 15 с цикла пинга, так что статус меняет именно кнопка обновления.
        for (int i = 0; i < 100; i++) {
            // An exception in the condition propagates out of onEdt and fails the test at once.
            if (onEdt(condition)) {
                return;
            }
            Thread.sleep(100);
        }
        throw new AssertionError("Условие не выполнилось за 10 с");
    }
}
