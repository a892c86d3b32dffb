/*
 * Builds a Swing launcher window that collects a nickname, a RAM amount and a server address,
 * starts the game through LaunchEngine on a worker thread, and streams log lines into a read-only
 * console. A daemon thread calls ServerPinger every 15 seconds and writes the result into the
 * header labels on the event dispatch thread. The field runningGame links the two halves of the
 * play button: while that process is alive a click offers to kill it, and otherwise a click starts
 * a new launch. Worker threads never touch components directly except to read input values; every
 * visual update goes through SwingUtilities.invokeLater.
 */
package com.selberen.launcher;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Desktop;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.InputStream;

import javax.imageio.ImageIO;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSlider;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;

/**
 * Main window of the launcher; main creates one instance on the event dispatch thread and shows
 * it.
 */
public class SelbeRenLauncherApp extends JFrame {
    // Color palette
    private final Color BG_DARK = new Color(14, 7, 23); // #0e0717
    private final Color CARD_BG = new Color(22, 13, 38); // #160d26
    private final Color ACCENT_PURPLE = new Color(176, 38, 255); // #b026ff
    private final Color ACCENT_CYAN = new Color(0, 240, 255); // #00f0ff
    private final Color TEXT_WHITE = new Color(240, 235, 250); // #f0ebfa
    private final Color TEXT_MUTED = new Color(154, 138, 186); // #9a8aba
    private final Color BORDER_COLOR = new Color(61, 30, 109); // #3d1e6d

    /**
     * Input and status components are created once in initUI, then read by the launch worker and
     * the ping loop, so they must exist before either thread runs.
     */
    private JTextField usernameField;
    private JSlider ramSlider;
    private JLabel ramLabel;
    private JTextField serverHostField;
    private JTextField serverPortField;
    private JLabel serverStatusLabel;
    private JLabel serverPingLabel;
    private JButton playButton;
    private JTextArea consoleArea;
    /**
     * Fixed at construction; it is shown in the read-only path field, opened by the folder button
     * and passed to every launch.
     */
    private File gameDir;

    /**
     * Null until the first successful launch; the launch worker assigns it and handlePlay reads it
     * on the event dispatch thread to choose between stopping and starting.
     */
    private Process runningGame = null;

    /**
     * Order matters: gameDir must be set before initUI, which shows its path and logs it; initUI
     * must run before the ping loop, whose callback writes serverStatusLabel and serverPingLabel
     * without null checks.
     */
    public SelbeRenLauncherApp() {
        super("SelbeRen Launcher (Linux / Universal Java Edition)");
        this.gameDir = InstanceManager.getDefaultSelbeRenDir();
        
        initUI();
        startServerPingLoop();
    }

    private void initUI() {
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
        setSize(920, 680);
        setMinimumSize(new Dimension(800, 600));
        setLocationRelativeTo(null);
        getContentPane().setBackground(BG_DARK);
        setLayout(new BorderLayout(10, 10));

        // Set window icon if found in resources
        try (InputStream is = getClass().getResourceAsStream("/icon.png")) {
            // getResourceAsStream returns null when the resource is absent, and any read error is
            // swallowed, so the window opens with the default icon in both cases.
            if (is != null) {
                setIconImage(ImageIO.read(is));
            }
        } catch (Exception ignored) {}

        // --- HEADER PANEL ---
        JPanel headerPanel = new JPanel(new BorderLayout(15, 10));
        headerPanel.setBackground(CARD_BG);
        headerPanel.setBorder(new EmptyBorder(15, 20, 15, 20));

        JPanel titleRow = new JPanel(new FlowLayout(FlowLayout.LEFT, 12, 0));
        titleRow.setOpaque(false);
        
        JLabel titleLabel = new JLabel("SELBEREN CHRONICLES");
        titleLabel.setFont(new Font("SansSerif", Font.BOLD, 22));
        titleLabel.setForeground(TEXT_WHITE);
        titleRow.add(titleLabel);

        // Badges
        JLabel badgeNeoForge = createBadge("NeoForge 26.3.0.99", ACCENT_PURPLE);
        JLabel badgeMinecraft = createBadge("Minecraft 26.3", ACCENT_CYAN);
        JLabel badgeJava = createBadge("Java / Linux Edition", new Color(255, 170, 0));
        titleRow.add(badgeNeoForge);
        titleRow.add(badgeMinecraft);
        titleRow.add(badgeJava);

        headerPanel.add(titleRow, BorderLayout.WEST);

        // Server Status indicator top right
        JPanel serverStatusPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT, 10, 0));
        serverStatusPanel.setOpaque(false);
        
        serverStatusLabel = new JLabel("● Проверка сервера...");
        serverStatusLabel.setForeground(TEXT_MUTED);
        serverStatusLabel.setFont(new Font("SansSerif", Font.BOLD, 13));
        
        serverPingLabel = new JLabel("-- ms");
        serverPingLabel.setForeground(TEXT_MUTED);
        serverPingLabel.setFont(new Font("SansSerif", Font.PLAIN, 12));

        // Triggers an extra ping outside the 15-second loop; each click starts its own thread, so
        // the labels show whichever result arrives last.
        JButton pingButton = new JButton("🔄");
        styleSecondaryButton(pingButton);
        pingButton.addActionListener(e -> updateServerStatus());

        serverStatusPanel.add(serverStatusLabel);
        serverStatusPanel.add(serverPingLabel);
        serverStatusPanel.add(pingButton);

        headerPanel.add(serverStatusPanel, BorderLayout.EAST);
        add(headerPanel, BorderLayout.NORTH);

        // --- CENTER/MAIN PANEL ---
        JPanel mainPanel = new JPanel(new BorderLayout(10, 10));
        mainPanel.setOpaque(false);
        mainPanel.setBorder(new EmptyBorder(0, 15, 0, 15));

        // Settings Form Panel
        JPanel formPanel = new JPanel(new GridLayout(2, 2, 15, 12));
        formPanel.setBackground(CARD_BG);
        formPanel.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(BORDER_COLOR, 1, true),
                new EmptyBorder(15, 15, 15, 15)
        ));

        // 1. Nickname Field
        JPanel userGroup = new JPanel(new BorderLayout(5, 5));
        userGroup.setOpaque(false);
        JLabel userLabel = new JLabel("Игровой никнейм:");
        userLabel.setForeground(TEXT_WHITE);
        userLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        usernameField = new JTextField("SpellWarrior");
        styleTextField(usernameField);
        userGroup.add(userLabel, BorderLayout.NORTH);
        userGroup.add(usernameField, BorderLayout.CENTER);
        formPanel.add(userGroup);

        // 2. RAM Slider
        JPanel ramGroup = new JPanel(new BorderLayout(5, 5));
        ramGroup.setOpaque(false);
        JPanel ramHeader = new JPanel(new BorderLayout());
        ramHeader.setOpaque(false);
        JLabel ramTitle = new JLabel("Выделенная память (RAM):");
        ramTitle.setForeground(TEXT_WHITE);
        ramTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
        // Starts as "4 GB" to match the slider's initial value, because the change listener only
        // fires after the value changes.
        ramLabel = new JLabel("4 GB");
        ramLabel.setForeground(ACCENT_CYAN);
        ramLabel.setFont(new Font("SansSerif", Font.BOLD, 12));
        ramHeader.add(ramTitle, BorderLayout.WEST);
        ramHeader.add(ramLabel, BorderLayout.EAST);

        // Range is 2 to 16 GB with a default of 4; the launch worker turns the value into a heap
        // size string.
        ramSlider = new JSlider(2, 16, 4);
        ramSlider.setOpaque(false);
        ramSlider.setForeground(ACCENT_PURPLE);
        ramSlider.addChangeListener(e -> {
            ramLabel.setText(ramSlider.getValue() + " GB");
        });
        ramGroup.add(ramHeader, BorderLayout.NORTH);
        ramGroup.add(ramSlider, BorderLayout.CENTER);
        formPanel.add(ramGroup);

        // 3. Server IP & Port
        JPanel serverGroup = new JPanel(new BorderLayout(5, 5));
        serverGroup.setOpaque(false);
        JLabel serverTitle = new JLabel("Сервер SelbeRen (Хост и Порт):");
        serverTitle.setForeground(TEXT_WHITE);
        serverTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
        
        JPanel ipPortRow = new JPanel(new BorderLayout(8, 0));
        ipPortRow.setOpaque(false);
        serverHostField = new JTextField("game-host.example");
        styleTextField(serverHostField);
        
        serverPortField = new JTextField("25565");
        styleTextField(serverPortField);
        // In the EAST slot only the preferred width of 70 applies, and the host field in CENTER
        // takes the rest of the row.
        serverPortField.setPreferredSize(new Dimension(70, 32));
        
        ipPortRow.add(serverHostField, BorderLayout.CENTER);
        ipPortRow.add(serverPortField, BorderLayout.EAST);
        
        serverGroup.add(serverTitle, BorderLayout.NORTH);
        serverGroup.add(ipPortRow, BorderLayout.CENTER);
        formPanel.add(serverGroup);

        // 4. Installation Folder
        JPanel pathGroup = new JPanel(new BorderLayout(5, 5));
        pathGroup.setOpaque(false);
        JLabel pathTitle = new JLabel("Изолированная папка SelbeRen:");
        pathTitle.setForeground(TEXT_WHITE);
        pathTitle.setFont(new Font("SansSerif", Font.BOLD, 12));
        
        JPanel pathRow = new JPanel(new BorderLayout(8, 0));
        pathRow.setOpaque(false);
        JTextField pathField = new JTextField(gameDir.getAbsolutePath());
        styleTextField(pathField);
        // Read-only because the launch always uses gameDir, so editing this text would have no
        // effect.
        pathField.setEditable(false);
        
        JButton browseButton = new JButton("📂 Открыть");
        styleSecondaryButton(browseButton);
        browseButton.addActionListener(e -> openFolder(gameDir));
        
        pathRow.add(pathField, BorderLayout.CENTER);
        pathRow.add(browseButton, BorderLayout.EAST);
        
        pathGroup.add(pathTitle, BorderLayout.NORTH);
        pathGroup.add(pathRow, BorderLayout.CENTER);
        formPanel.add(pathGroup);

        mainPanel.add(formPanel, BorderLayout.NORTH);

        // Console Output Panel
        JPanel consolePanel = new JPanel(new BorderLayout(5, 5));
        consolePanel.setOpaque(false);
        consolePanel.setBorder(new EmptyBorder(10, 0, 0, 0));
        
        JLabel consoleTitle = new JLabel("Консоль вывода Minecraft / SelbeRen:");
        consoleTitle.setForeground(TEXT_MUTED);
        consoleTitle.setFont(new Font("SansSerif", Font.BOLD, 11));
        consolePanel.add(consoleTitle, BorderLayout.NORTH);

        consoleArea = new JTextArea();
        consoleArea.setBackground(new Color(8, 4, 16));
        consoleArea.setForeground(new Color(208, 200, 232));
        consoleArea.setFont(new Font("Monospaced", Font.PLAIN, 12));
        consoleArea.setEditable(false);
        consoleArea.setMargin(new Insets(8, 8, 8, 8));
        
        JScrollPane scrollPane = new JScrollPane(consoleArea);
        scrollPane.setBorder(new LineBorder(BORDER_COLOR, 1));
        consolePanel.add(scrollPane, BorderLayout.CENTER);

        mainPanel.add(consolePanel, BorderLayout.CENTER);
        add(mainPanel, BorderLayout.CENTER);

        // --- FOOTER PANEL ---
        JPanel footerPanel = new JPanel(new BorderLayout(15, 10));
        footerPanel.setBackground(CARD_BG);
        footerPanel.setBorder(new EmptyBorder(15, 20, 15, 20));

        JLabel infoLabel = new JLabel("<html><span style='color:#a89bc2'>Режим Production &bull; Авто-синхронизация с <b>https://game-host.example</b></span></html>");
        footerPanel.add(infoLabel, BorderLayout.WEST);

        playButton = new JButton("▶   ИГРАТЬ");
        playButton.setFont(new Font("SansSerif", Font.BOLD, 18));
        playButton.setForeground(Color.WHITE);
        playButton.setBackground(new Color(155, 36, 236));
        playButton.setFocusPainted(false);
        playButton.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(new Color(217, 70, 239), 2, true),
                new EmptyBorder(12, 40, 12, 40)
        ));
        playButton.setCursor(new Cursor(Cursor.HAND_CURSOR));
        // One handler serves both roles of the button, starting or stopping, depending on
        // runningGame.
        playButton.addActionListener(this::handlePlay);

        footerPanel.add(playButton, BorderLayout.EAST);
        add(footerPanel, BorderLayout.SOUTH);

        // Add initial console message
        log("[SelbeRen Launcher] Инициализирован Java / Linux Edition.");
        log("[SelbeRen Launcher] Рабочая директория: " + gameDir.getAbsolutePath());
    }

    /**
     * If a live process exists, asks before killing it and returns; otherwise checks the nickname,
     * disables the button and launches on a new thread so the blocking launch and waitFor never
     * freeze the UI.
     */
    private void handlePlay(ActionEvent e) {
        if (runningGame != null && runningGame.isAlive()) {
            int res = JOptionPane.showConfirmDialog(this, "Minecraft уже запущен. Принудительно завершить игру?", "Игра уже работает", JOptionPane.YES_NO_OPTION);
            if(res == JOptionPane.YES_OPTION) {
                // After the kill, the launch worker's waitFor returns, so it also logs the exit
                // code and resets the button a second time.
                runningGame.destroyForcibly();
                log("[SelbeRen Launcher] Игра была остановлена пользователем.");
                playButton.setText("▶   ИГРАТЬ");
                playButton.setBackground(new Color(155, 36, 236));
            }
            return;
        }

        String username = usernameField.getText().trim();
        // Checked after trimming, so a name made only of spaces is rejected before any thread
        // starts.
        if (username.isEmpty()) {
            JOptionPane.showMessageDialog(this, "Пожалуйста, введите никнейм игрока!", "Ошибка", JOptionPane.ERROR_MESSAGE);
            return;
        }

        // The button stays disabled until launchGame returns or throws, which blocks a second
        // launch from starting during startup.
        playButton.setEnabled(false);
        playButton.setText("ЗАПУСК...");
        
        // Start launch on background thread
        new Thread(() -> {
            try {
                // The slider value becomes the maximum heap, so 6 gives "6G". The fixed minimum of
                // "2G" equals the slider's lowest value, so the minimum never exceeds the maximum.
                String ram = ramSlider.getValue() + "G";
                String minRam = "2G";
                
                // Server string
                String host = serverHostField.getText().trim();
                String port = serverPortField.getText().trim();
                // An empty host gives an empty string whatever the port; host "h" with port
                // "25565" gives "h:25565", and with an empty port just "h".
                String serverStr = "";
                if(!host.isEmpty()) {
                    serverStr = host + (port.isEmpty() ? "" : ":" + port);
                }

                // Blocks this worker until the process is created; log is passed as the output
                // callback, so game output lands in the console. Assigning runningGame here lets a
                // later click see the live process.
                runningGame = LaunchEngine.launchGame(
                        gameDir,
                        username,
                        minRam,
                        ram,
                        "",
                        serverStr,
                        this::log
                );

                // The button is re-enabled as a red stop button only once a process handle exists.
                SwingUtilities.invokeLater(() -> {
                    playButton.setEnabled(true);
                    playButton.setText("⏹   ОСТАНОВИТЬ");
                    playButton.setBackground(new Color(217, 36, 70));
                });

                // Blocks until the game exits, whether normally or through destroyForcibly from
                // handlePlay.
                int exitCode = runningGame.waitFor();
                log("[SelbeRen Launcher] Игра завершилась с кодом: " + exitCode);

                SwingUtilities.invokeLater(() -> {
                    playButton.setEnabled(true);
                    playButton.setText("▶   ИГРАТЬ");
                    playButton.setBackground(new Color(155, 36, 236));
                });

            } catch (Exception ex) {
                log("[SelbeRen Launcher] Ошибка запуска: " + ex.getMessage());
                SwingUtilities.invokeLater(() -> {
                    playButton.setEnabled(true);
                    playButton.setText("▶   ИГРАТЬ");
                    playButton.setBackground(new Color(155, 36, 236));
                    JOptionPane.showMessageDialog(this, "Ошибка запуска: " + ex.getMessage(), "Ошибка", JOptionPane.ERROR_MESSAGE);
                });
            }
        }).start();
    }

    /**
     * Can be called from any thread because the append is deferred to the event dispatch thread;
     * moving the caret to the end scrolls the console to the newest line.
     */
    private void log(String msg) {
        SwingUtilities.invokeLater(() -> {
            consoleArea.append(msg + "\n");
            consoleArea.setCaretPosition(consoleArea.getDocument().getLength());
        });
    }

    /**
     * The first ping runs at once, then every 15 seconds; the thread is a daemon so it does not
     * keep the JVM alive after the window closes, and the loop ends only on interrupt.
     */
    private void startServerPingLoop() {
        Thread pingThread = new Thread(() -> {
            while (true) {
                updateServerStatus();
                try {
                    Thread.sleep(15000); // Update every 15 seconds
                } catch (InterruptedException ex) {
                    break;
                }
            }
        });
        pingThread.setDaemon(true);
        pingThread.start();
    }

    /**
     * Reads host and port on the calling thread, then pings on a new thread and applies the result
     * on the event dispatch thread. A non-numeric port such as "abc" leaves the default 25565, and
     * an empty host falls back to the built-in name. The null checks cover a call made before the
     * fields exist.
     */
    private void updateServerStatus() {
        String host = serverHostField != null ? serverHostField.getText().trim() : "game-host.example";
        int port = 25565;
        try {
            port = serverPortField != null ? Integer.parseInt(serverPortField.getText().trim()) : 25565;
        } catch (Exception ignored) {}
        
        // Copied into final locals because the lambda below can only capture effectively final
        // values, and host and port are reassigned above.
        final String finalHost = host.isEmpty() ? "game-host.example" : host;
        final int finalPort = port;

        new Thread(() -> {
            ServerPinger.PingResult result = ServerPinger.ping(finalHost, finalPort, 3000);
            SwingUtilities.invokeLater(() -> {
                // Online shows the player count and latency in color; any other result resets the
                // labels to the muted offline state.
                if (result.online) {
                    serverStatusLabel.setText("● Онлайн (" + result.playersOnline + "/" + result.playersMax + ")");
                    serverStatusLabel.setForeground(new Color(16, 185, 129)); // Green
                    serverPingLabel.setText(result.latencyMs + " ms");
                    serverPingLabel.setForeground(ACCENT_CYAN);
                } else {
                    serverStatusLabel.setText("● Оффлайн");
                    serverStatusLabel.setForeground(new Color(239, 68, 68)); // Red
                    serverPingLabel.setText("-- ms");
                    serverPingLabel.setForeground(TEXT_MUTED);
                }
            });
        }).start();
    }

    /**
     * Creates the folder first if it is missing, and ignores the mkdirs result. When Desktop is
     * unsupported nothing happens at all; exceptions from opening are written to the console
     * instead of a dialog.
     */
    private void openFolder(File dir) {
        try {
            if(!dir.exists()) {
                dir.mkdirs();
            }
            if (Desktop.isDesktopSupported()) {
                Desktop.getDesktop().open(dir);
            }
        } catch (Exception e) {
            log("[SelbeRen Launcher] Не удалось открыть папку: " + e.getMessage());
        }
    }

    /**
     * Draws the text and its rounded one-pixel border in the same color, so each badge reads as an
     * outlined tag.
     */
    private JLabel createBadge(String text, Color color) {
        JLabel label = new JLabel(text);
        label.setFont(new Font("SansSerif", Font.BOLD, 10));
        label.setForeground(color);
        label.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(color, 1, true),
                new EmptyBorder(3, 8, 3, 8)
        ));
        return label;
    }

    /**
     * Applies the shared dark input style; the inner empty border adds padding inside the rounded
     * outline.
     */
    private void styleTextField(JTextField f) {
        f.setBackground(new Color(12, 6, 21));
        f.setForeground(TEXT_WHITE);
        f.setCaretColor(ACCENT_CYAN);
        f.setFont(new Font("SansSerif", Font.PLAIN, 13));
        f.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(BORDER_COLOR, 1, true),
                new EmptyBorder(6, 10, 6, 10)
        ));
    }

    /**
     * Gives small buttons the card background, a rounded outline and a hand cursor, matching the
     * text fields.
     */
    private void styleSecondaryButton(JButton b) {
        b.setBackground(CARD_BG);
        b.setForeground(TEXT_WHITE);
        b.setFont(new Font("SansSerif", Font.PLAIN, 12));
        b.setFocusPainted(false);
        b.setBorder(BorderFactory.createCompoundBorder(
                new LineBorder(BORDER_COLOR, 1, true),
                new EmptyBorder(6, 12, 6, 12)
        ));
        b.setCursor(new Cursor(Cursor.HAND_CURSOR));
    }

    /**
     * The look and feel is set before any component is built so that it applies to all of them; if
     * it fails the default stays. The window is then built and shown on the event dispatch thread.
     */
    public static void main(String[] args) {
        try {
            // Setup system laf if available
            UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
        } catch (Exception ignored) {}

        SwingUtilities.invokeLater(() -> {
            SelbeRenLauncherApp app = new SelbeRenLauncherApp();
            app.setVisible(true);
        });
    }
}
