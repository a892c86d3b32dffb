/*
 * Builds and starts the game process. It prepares the game folder, fetches the client mod, reads
 * the loader and base version JSON files, builds the classpath and the JVM and game arguments,
 * then pipes the process output to a logger. launchGame drives the whole flow. The JSON helpers
 * scan text with indexOf instead of a parser, so they depend on the usual layout of version files.
 * Libraries and the main class come from the loader JSON first, with the base JSON as fallback.
 * JVM flags are read in the opposite order.
 */
package com.selberen.launcher;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class LaunchEngine {

    /**
     * Key that launchGame passes to computeHmac to sign the launch token.
     */
    public static final String LAUNCHER_SECRET = "CHANGE_ME_LAUNCHER_SECRET";

    /**
     * Returns HMAC-SHA256 of data under secret as 64 lowercase hex characters. Any exception
     * during setup or hashing returns an empty string instead of propagating.
     */
    public static String computeHmac(String data, String secret) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            SecretKeySpec secretKey = new SecretKeySpec(secret.getBytes(StandardCharsets.UTF_8), "HmacSHA256");
            mac.init(secretKey);
            byte[] hmacBytes = mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : hmacBytes) {
                // %02x keeps the leading zero, so every byte gives exactly two characters, e.g.
                // 0x0a becomes "0a".
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (Exception e) {
            return "";
        }
    }

    /**
     * Requires versions/<loader id>/<loader id>.json under gameDir, else throws
     * FileNotFoundException. The base JSON and the client jar are optional. Returns the started
     * process, whose output is read on a daemon thread. Unlike syncRemoteFiles, this method calls
     * logger directly, so logger must not be null.
     */
    public static Process launchGame(File gameDir, String username, String ramMin, String ramMax, String jvmArgsInput, String serverAddress, Consumer<String> logger) throws Exception {
        InstanceManager.ensureEnvironment(gameDir);
        // Перед стартом загружаем мод SelbeRen_Guard с сервера
        InstanceManager.syncRemoteFiles(gameDir, System.getProperty("selberen.launcherHost", "https://launcher-host.example"), logger);
        String mcVersion = "26.3";
        String forgeVersionId = "neoforge-26.3.0.99";

        File versionsDir = new File(gameDir, "versions");
        File versionJsonFile = new File(versionsDir, forgeVersionId + "/" + forgeVersionId + ".json");
        if (!versionJsonFile.exists()) {
             throw new FileNotFoundException("Файл версии не найден: " + versionJsonFile.getAbsolutePath());
        }

        String forgeJsonStr = Files.readString(versionJsonFile.toPath(), StandardCharsets.UTF_8);
        
        File inheritedJsonFile = new File(versionsDir, mcVersion + "/" + mcVersion + ".json");
        // A missing base JSON becomes an empty string, which every helper below treats as
        // containing no matches.
        String inheritedJsonStr = inheritedJsonFile.exists() ? Files.readString(inheritedJsonFile.toPath(), StandardCharsets.UTF_8) : "";

        File librariesDir = new File(gameDir, "libraries");
        File assetsDir = new File(gameDir, "assets");
        // Natives live under the base version folder. The same path feeds java.library.path and
        // ${natives_directory}.
        File nativesDir = new File(versionsDir, mcVersion + "/natives");
        nativesDir.mkdirs();

        // 1. Резолвим Classpath
        List<String> classpath = new ArrayList<>();
        // seenJars removes duplicates by absolute path across both JSON files, so a library named
        // in both is listed once, in the loader's position.
        Set<String> seenJars = new HashSet<>();
        collectLibrariesFromJson(forgeJsonStr, librariesDir, classpath, seenJars);
        if (!inheritedJsonStr.equals("")) {
            collectLibrariesFromJson(inheritedJsonStr, librariesDir, classpath, seenJars);
        }
        // The client jar is appended after all libraries.
        File clientJar = new File(versionsDir, mcVersion + "/" + mcVersion + ".jar");
        if (clientJar.exists()) {
            classpath.add(clientJar.getAbsolutePath());
        }
        String cpString = String.join(File.pathSeparator, classpath);

        // Вычисляем HMAC подпись с ключом лаунчера
        long timestamp = System.currentTimeMillis();
        // The signed text is the user name, a colon and the time in milliseconds, e.g.
        // "player:12345". Both parts are also passed as properties next to the token.
        String signatureStr = username + ":" + timestamp;
        String token = computeHmac(signatureStr, LAUNCHER_SECRET);

        // 2. Генерируем оффлайн UUID и опеределяем Main Class
        UUID offlineUuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8));
        // The UUID is name-based (MD5, version 3) and derived from "OfflinePlayer:" plus the name,
        // so the same name always yields the same UUID.
        String uuidStr = offlineUuid.toString();

        // Tries the loader JSON, then the base JSON, then a fixed bootstrap class.
        // extractMainClass takes only the first mainClass key in each text.
        String mainClass = extractMainClass(forgeJsonStr);
        if (mainClass == null || mainClass.isEmpty()) {
            mainClass = extractMainClass(inheritedJsonStr);
        }
        if (mainClass == null || mainClass.isEmpty()) {
            // Запасной главный класс Bootstrap Launcher
            mainClass = "cpw.mods.bootstraplauncher.BootstrapLauncher";
        }

        // 3. Подготовка аргумента запуска
        String javaPath = findJavaExecutable();
        List<String> args = new ArrayList<>();
        args.add(javaPath);
        
        // Аргументы памяти
        String minRam = (ramMin != null && !ramMin.isEmpty()) ? ramMin : "2G";
        // Null or empty sizes fall back to 2G minimum and 4G maximum. Other values are passed on
        // unchanged, so they must be in -Xms/-Xmx form, such as 512M.
        String maxRam = (ramMax != null && !ramMax.isEmpty()) ? ramMax : "4G";
        args.add("-Xms" + minRam);
        args.add("-Xmx" + maxRam);
        // These properties carry the active flag, user, time and HMAC token into the game process.
        args.add("-Dspellflex.launcher.active=true");
        args.add("-Dspellflex.launcher.user=" + username);
        args.add("-Dspellflex.launcher.timestamp=" + timestamp);
        args.add("-Dspellflex.launcher.token=" + token);

        // Поддержка macOS (-XstartOnFirstThread)
        String osName = System.getProperty("os.name", "").toLowerCase();
        // -XstartOnFirstThread is added only when the OS name contains "mac".
        if (osName.contains("mac")) {
            args.add("-XstartOnFirstThread");
        }

        // Java natives
        args.add("-Djava.library.path=" + nativesDir.getAbsolutePath());

        // Добавляем JVM флаги: сначала из базовой версии, затем из сборки
        extractJvmArgs(inheritedJsonStr, args, gameDir, cpString, nativesDir, librariesDir, forgeVersionId);
        // Base flags go in before loader flags. extractJvmArgs skips flags already in args, so a
        // flag present in both files appears once.
        extractJvmArgs(forgeJsonStr, args, gameDir, cpString, nativesDir, librariesDir, forgeVersionId);
        
        // Инъекция флагов в JVM из лаунчер-панели
        if (jvmArgsInput != null && !jvmArgsInput.isBlank()) {
            // Input is split on whitespace, so a value containing spaces becomes several
            // arguments. Exact duplicates of arguments already in the list are dropped.
            String[] parsedInput = jvmArgsInput.trim().split("\\s+");
            for (String arg : parsedInput) {
                if (!arg.isBlank() && !args.contains(arg)) {
                    args.add(arg);
                }
            }
        }

        // 4. Main jar & Main class
        args.add("-cp");
        args.add(cpString);
        args.add(mainClass);

        // 5. Аргументы игры
        args.add("--username");
        args.add(username);
        
        args.add("--version");
        args.add(forgeVersionId);

        args.add("--gameDir");
        args.add(gameDir.getAbsolutePath());

        args.add("--assetsDir");
        args.add(assetsDir.getAbsolutePath());

        args.add("--assetIndex");
        args.add("34");

        args.add("--uuid");
        args.add(uuidStr);

        args.add("--accessToken");
        args.add("0");
        
        args.add("--versionType");
        args.add("release");

        // Авто-сервер параметр если доступен адрес
        if (serverAddress != null && !serverAddress.isBlank()) {
            // "host:25565" gives --server host --port 25565. Without a colon only --server is
            // added, and anything after a second colon is ignored.
            String[] parts = serverAddress.trim().split(":");
            String host = parts[0];
            args.add("--server");
            args.add(host);
            if (parts.length > 1) {
                args.add("--port");
                args.add(parts[1]);
            }
        }

        logger.accept("[SelbeRen Launcher] Запуск Minecraft: " + forgeVersionId);
        logger.accept("[SelbeRen Launcher] Рабочая папка: " + gameDir.getAbsolutePath());
        logger.accept("[SelbeRen Launcher] Игрок: " + username + " (UUID: " + uuidStr + ")");

        ProcessBuilder pb = new ProcessBuilder(args);
        pb.directory(gameDir);
        // Merges stderr into stdout so the single reader thread below sees all output in order.
        pb.redirectErrorStream(true);

        Process process = pb.start();

        // Запускаем обработчик вывода консоли во фоновом потоке
        Thread t = new Thread(() -> {
            try (BufferedReader reader = new BufferedReader(
                    new InputStreamReader(process.getInputStream(), StandardCharsets.UTF_8))) {
                String line;
                while ((line = reader.readLine()) != null) {
                    logger.accept(line);
                }
            } catch (Exception ignored) {}
        });
        // As a daemon the reader does not keep the launcher JVM alive. It ends when the game's
        // output closes or reading fails.
        t.setDaemon(true);
        t.start();

        return process;
    }

    /**
     * Uses the java binary of the JVM running the launcher, adding .exe when the OS name contains
     * "win". Falls back to plain "java" on the PATH when that file is absent.
     */
    private static String findJavaExecutable() {
        String javaHome = System.getProperty("java.home");
        File jExe = new File(javaHome, "bin/java" + (System.getProperty("os.name","").toLowerCase().contains("win") ? ".exe" : ""));
        if (jExe.exists()) {
            return jExe.getAbsolutePath();
        }
        return "java";
    }

    /**
     * Scans every "name" key in the text, not only those inside the libraries list. Each value
     * becomes a repository path, and jars that exist on disk are added. Values that are not
     * coordinates, or have no file, add nothing.
     */
    private static void collectLibrariesFromJson(String jsonStr, File librariesDir, List<String> classpath, Set<String> seenJars) {
        int startIndex = 0;
        while (true) {
            int nameIdx = jsonStr.indexOf("\"name\":", startIndex);
            if (nameIdx == -1) break;

            // The offset 7 skips the characters of "name": so the search starts just after the
            // colon, at the value's opening quote.
            int startNameValue = jsonStr.indexOf("\"", nameIdx + 7);
            if (startNameValue == -1) break;
            int endNameValue = jsonStr.indexOf("\"", startNameValue + 1);
            if (endNameValue == -1) break;

            String coordinate = jsonStr.substring(startNameValue + 1, endNameValue);
            String relPath = libraryNameToPath(coordinate);
            if (relPath != null) {
                File jarFile = new File(librariesDir, relPath);
                if (jarFile.exists()) {
                    if (seenJars.add(jarFile.getAbsolutePath())) {
                        classpath.add(jarFile.getAbsolutePath());
                    }
                }
            }
            // Resuming after the closing quote keeps the scan moving forward, and the loop ends
            // after the last key.
            startIndex = endNameValue + 1;
        }
    }

    /**
     * Maps group:artifact:version[:classifier] to the repository layout. For example,
     * "org.ow2.asm:asm:9.5" becomes "org/ow2/asm/asm/9.5/asm-9.5.jar", and a fourth part "natives"
     * adds "-natives". Fewer than three parts returns null.
     */
    private static String libraryNameToPath(String coordinate) {
        String[] parts = coordinate.split(":");
        if (parts.length >= 3) {
            String group = parts[0].replace('.', '/');
            String artifact = parts[1];
            String version = parts[2];
            String classifier = parts.length > 3 ? "-" + parts[3] : "";
            return group + "/" + artifact + "/" + version + "/" + artifact + "-" + version + classifier + ".jar";
        }
        return null;
    }

    /**
     * Returns the first mainClass string value, or null if the key or its quotes are missing. The
     * offset 12 is the length of "mainClass":.
     */
    private static String extractMainClass(String jsonStr) {
        int idx = jsonStr.indexOf("\"mainClass\":");
        if (idx != -1) {
            int startVal = jsonStr.indexOf("\"", idx + 12);
            if (startVal != -1) {
                int endVal = jsonStr.indexOf("\"", startVal + 1);
                if (endVal != -1) {
                    return jsonStr.substring(startVal + 1, endVal);
                }
            }
        }
        return null;
    }

    /**
     * Reads flags between the first "jvm" key and the next "]", fills placeholders and appends
     * them to args. If a quoted string not starting with "-" follows within 10 characters, it is
     * taken as the flag's value, e.g. "-p" then "${library_directory}/x.jar" adds both. Otherwise
     * the flag is added alone. A pair is skipped when args already hold the joined form or the
     * same value.
     */
    private static void extractJvmArgs(String jsonStr, List<String> args, File gameDir, String classpath, File nativesDir, File librariesDir, String version) {
        // Флаги берём из списка "jvm" (до первой закрывающей скобки): --add-*, -p и -D
        int startIndex = jsonStr.indexOf("\"jvm\"");
        if (startIndex == -1) return;
        // If no "]" follows, endIndex is -1 and the first bound check below ends the loop at once.
        int endIndex = jsonStr.indexOf("]", startIndex);
        while (true) {
            int argIdx = jsonStr.indexOf("\"-", startIndex);
            if (argIdx == -1 || argIdx > endIndex) break;

            int startRawArg = argIdx + 1;
            int endRawArg = jsonStr.indexOf("\"", startRawArg);
            if (endRawArg == -1) break;
            String rawArg = fillPlaceholders(jsonStr.substring(startRawArg, endRawArg), gameDir, classpath, nativesDir, librariesDir, version);

            // Поиск аргумента с переменной или значения; у флага вида -Dkey=value его нет
            int nextStartQuote = jsonStr.indexOf("\"", endRawArg + 1);
            // The 10-character window covers the comma and whitespace between two array items,
            // e.g. the three characters of `", "`.
            if (nextStartQuote != -1 && nextStartQuote < endRawArg + 10 && nextStartQuote < endIndex
                    && jsonStr.charAt(nextStartQuote + 1) != '-') {
                int nextEndQuote = jsonStr.indexOf("\"", nextStartQuote + 1);
                if (nextEndQuote != -1) {
                    String value = fillPlaceholders(jsonStr.substring(nextStartQuote + 1, nextEndQuote), gameDir, classpath, nativesDir, librariesDir, version);
                    
                    if (!args.contains(rawArg + "=" + value) && !args.contains(value)) {
                        args.add(rawArg);
                        args.add(value);
                    }
                }
            } else if (!args.contains(rawArg)) {
                args.add(rawArg);
            }

            // Continuing after the flag's closing quote means a consumed value is rescanned but
            // not taken as a flag, because flags must start with "-".
            startIndex = endRawArg + 1;
        }
    }

    /**
     * Replaces the launcher placeholders with this launch's paths. Because ${classpath} is
     * replaced last, the text it inserts is never scanned for other placeholders. Unknown
     * placeholders stay as written.
     */
    private static String fillPlaceholders(String arg, File gameDir, String classpath, File nativesDir, File librariesDir, String version) {
        return arg.replace("${library_directory}", librariesDir.getAbsolutePath())
                .replace("${classpath_separator}", File.pathSeparator)
                .replace("${natives_directory}", nativesDir.getAbsolutePath())
                .replace("${game_directory}", gameDir.getAbsolutePath())
                .replace("${version_name}", version)
                .replace("${classpath}", classpath);
    }
}
