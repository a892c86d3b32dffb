/*
 * Resolves the platform's official game folder and the launcher's own folder, and prepares a
 * launcher game folder. The folder gets its subfolders, reuses libraries, assets and two version
 * folders from the official install, and downloads one client mod from a remote host when that mod
 * is absent. ensureEnvironment uses getOfficialMinecraftDir, then linkOrCopy or copyDirectory.
 * syncRemoteFiles uses downloadFile. Both are static and share no state except the file system.
 * launchGame calls ensureEnvironment first, because it later reads version JSON files and jars
 * from the folders filled here.
 */
package com.selberen.launcher;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;
import java.util.stream.Stream;

public class InstanceManager {

    /**
     * Возвращает путь к чистой папке .minecraft на этом компьютере
     */
    public static File getOfficialMinecraftDir() {
        // A missing os.name gives an empty string, which takes the last branch. A missing
        // user.home falls back to the current directory.
        String osName = System.getProperty("os.name", "").toLowerCase();
        String userHome = System.getProperty("user.home", ".");
        
        if (osName.contains("mac")) {
            return new File(userHome, "Library/Application Support/minecraft");
        } else if (osName.contains("win")) {
            // If APPDATA is unset the folder goes under the user home instead, e.g.
            // home/.minecraft.
            String appData = System.getenv("APPDATA");
            if (appData == null) appData = userHome;
            return new File(appData, ".minecraft");
        } else {
            return new File(userHome, ".minecraft");
        }
    }

    /**
     * Возвращает путь к рабочей папке SelbeRen
     */
    public static File getDefaultSelbeRenDir() {
        // Uses the same OS choice as getOfficialMinecraftDir, so on every platform the two folders
        // sit side by side under the same parent.
        String osName = System.getProperty("os.name", "").toLowerCase();
        String userHome = System.getProperty("user.home", ".");
        
        if (osName.contains("mac")) {
            return new File(userHome, "Library/Application Support/SelbeRen");
        } else if (osName.contains("win")) {
            String appData = System.getenv("APPDATA");
            if (appData == null) appData = userHome;
            return new File(appData, ".selberen");
        } else {
            return new File(userHome, ".selberen");
        }
    }

    /**
     * Проверяет и подготавливает структуру папок в SelbeRen (если нужно).
     */
    public static void ensureEnvironment(File gameDir) {
        // mkdirs also creates missing parents, so gameDir may be a nested path that does not exist
        // yet.
        if (!gameDir.exists()) {
            gameDir.mkdirs();
        }

        // Only missing subfolders are created and existing ones are left as they are, so repeated
        // calls change nothing.
        String[] subDirs = {"mods", "config", "versions", "logs", "saves", "resourcepacks"};
        for (String sub : subDirs) {
            File subDir = new File(gameDir, sub);
            if (!subDir.exists()) {
                subDir.mkdirs();
            }
        }

        // Укажем путь и проверим libraries и assets
        File officialDir = getOfficialMinecraftDir();
        // Without an official install nothing below runs, and launchGame then needs the version
        // JSON to be present in gameDir already.
        if (officialDir.exists()) {
            // Проверка libraries
            File officialLibs = new File(officialDir, "libraries");
            File targetLibs = new File(gameDir, "libraries");
            // Only a missing target is filled. An existing libraries folder or link is never
            // replaced or refreshed.
            if (officialLibs.exists() && !targetLibs.exists()) {
                // Пытаемся создать символическую ссылку на libraries, иначе копируем файлы
                linkOrCopy(officialLibs.toPath(), targetLibs.toPath());
            }
            
            // Проверка assets
            File officialAssets = new File(officialDir, "assets");
            File targetAssets = new File(gameDir, "assets");
            if (officialAssets.exists() && !targetAssets.exists()) {
                linkOrCopy(officialAssets.toPath(), targetAssets.toPath());
            }
            
            // Проверка сборки версии в versions
            File officialVer = new File(officialDir, "versions");
            File targetVer = new File(gameDir, "versions");
            if (officialVer.exists()) {
                // These IDs match mcVersion and forgeVersionId in launchGame, which reads
                // versions/<id>/<id>.json and the client jar from these folders. Each is copied,
                // not linked, and only when absent in the target.
                String[] vers = {"26.3", "neoforge-26.3.0.99"};
                for (String ver : vers) {
                    File officialVersion = new File(officialVer, ver);
                    File targetVersion = new File(targetVer, ver);
                    if (officialVersion.exists() && !targetVersion.exists()) {
                        copyDirectory(officialVersion.toPath(), targetVersion.toPath());
                    }
                }
            }
        }
    }

    /**
     * Failures are reported through the logger and never thrown, so a launch goes on without the
     * mod. logger may be null here.
     */
    public static void syncRemoteFiles(File gameDir, String host, Consumer<String> logger) {
        try {
            // 1. Синхронизируем клиентский мод лаунчера (SelbeRen_Guard)
            File modsDir = new File(gameDir, "mods");
            modsDir.mkdirs();
            
            File guardMod = new File(modsDir, "SelbeRen_Guard-1.0.0.jar");
            // The only check is whether the file exists: a file with this name is never downloaded
            // again or compared with the server copy.
            if (!guardMod.exists()) {
                if (logger != null) logger.accept("[Синхронизация] Загрузка мода сборки с сервера...");
                String modUrl = host.replaceAll("/+$", "") + "/client/mods/SelbeRen_Guard-1.0.0.jar";
                downloadFile(modUrl, guardMod);
                if (logger != null) logger.accept("[Синхронизация] SelbeRen_Guard-1.0.0.jar успешно скачан!");
            }
        } catch (Exception e) {
            if (logger != null) logger.accept("[Синхронизация] Ошибка загрузки с сервера: " + e.getMessage());
        }
    }

    /**
     * Streams the response into outputFile in 8 KiB chunks, then compares the written size with
     * the Content-Length header. Any failure deletes the partial file and is rethrown as an
     * IOException.
     */
    private static void downloadFile(String fileURL, File outputFile) throws IOException {
        try {
            java.net.URL url = URI.create(fileURL).toURL();
            java.net.URLConnection connection = url.openConnection();
            try (InputStream in = connection.getInputStream();
                 FileOutputStream out = new FileOutputStream(outputFile)) {
                byte[] buffer = new byte[8192];
                int bytesRead;
                while ((bytesRead = in.read(buffer)) > 0) {
                    out.write(buffer, 0, bytesRead);
                }
            }
            // Оборванное соединение не бросает исключение, поэтому сверяем размер с заголовком
            long expected = connection.getContentLengthLong();
            // A negative value means the server sent no length, so the check is skipped. For
            // example, 5000 bytes written against a header of 8192 throws.
            if (expected >= 0 && outputFile.length() != expected) {
                throw new IOException("Скачано " + outputFile.length() + " из " + expected + " байт");
            }
        } catch (Exception e) {
            // Недокачанный файл удаляем, иначе он больше не будет скачан заново
            outputFile.delete();
            // Wraps every cause, including the size mismatch above, so callers see a single
            // exception type.
            throw new IOException(e);
        }
    }

    /**
     * Catching Throwable means an unsupported platform, a missing permission or an existing target
     * all fall back to a recursive copy.
     */
    private static void linkOrCopy(Path source, Path target) {
        try {
            Files.createSymbolicLink(target, source);
        } catch (Throwable t) {
            // Если ссылку создать не удалось, копируем папку
            copyDirectory(source, target);
        }
    }

    /**
     * Files.walk visits each directory before its contents, so folders exist before their files
     * are copied. relativize maps src/a/b to dest/a/b.
     */
    public static void copyDirectory(Path src, Path dest) {
        try (Stream<Path> paths = Files.walk(src)) {
            paths.forEach(source -> {
                try {
                    Path relative = src.relativize(source);
                    Path target = dest.resolve(relative);
                    if (Files.isDirectory(source)) {
                        if (!Files.exists(target)) {
                            Files.createDirectories(target);
                        }
                    } else {
                        // Files that already exist in dest are skipped, so a second call finishes
                        // a partial copy without overwriting anything.
                        if (!Files.exists(target)) {
                            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
                        }
                    }
                } catch (IOException ignored) {}
            });
        } catch (IOException ignored) {}
    }
}
