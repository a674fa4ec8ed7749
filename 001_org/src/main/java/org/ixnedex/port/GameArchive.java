/*
 * Imports a full game package or a set of save folders into an external storage tree, lists saves
 * and exports chosen saves as a ZIP, and applies each import as a journaled file transaction that
 * survives a crash. Each public operation first takes the storage lock file and resolves any
 * leftover transaction through recoverLocked. An import builds a complete replacement tree in the
 * staging "transaction/next" directory, and commit swaps it into place in a fixed order: receipt
 * token, "prepared" journal, old target moved aside, next moved in, "committed" journal, cleanup.
 * On restart the journal phase and the receipt token decide whether recovery finishes the cleanup
 * or restores the old tree. Faults receives a named checkpoint between steps, and the two-argument
 * constructor supplies one that does nothing.
 */
package org.ixnedex.port;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

public final class GameArchive {
    /**
     * Snapshot of one save folder; modified is descriptor.xml's timestamp, which File.lastModified
     * reports as 0 when the file is absent.
     */
    public static final class Save {
        public final String folder;
        public final long modified;
        Save(File f) { folder = f.getName(); modified = new File(f, "descriptor.xml").lastModified(); }
    }
    /**
     * Called with step names such as "prepared" or "old-moved"; an implementation that throws
     * stops the operation at exactly that step, leaving the journal and directories as a crash
     * there would.
     */
    public interface Faults { void checkpoint(String name) throws IOException; }
    public static final class Result {
        public final String message;
        public final List<String> importedFolders;
        public final int count;
        /**
         * The folder list is copied, so later changes to the caller's list do not reach
         * importedFolders, and count is the size at construction.
         */
        Result(String message, List<String> folders) {
            this.message = message;
            importedFolders = Collections.unmodifiableList(new ArrayList<String>(folders));
            count = folders.size();
        }
    }
    /**
     * Each of these must be a non-empty file in ixnedex-core for isInstalled, and a ZIP with at
     * least one entry for validateGame.
     */
    private static final String[] REQUIRED = {
        "starfarer_obf.jar", "starfarer.api.jar", "fs.common_obf.jar", "fs.sound_obf.jar"
    };
    /**
     * game is external/game, saves is game/saves, and staging is external/.game-transfers; there
     * is only one transaction directory, so only one transaction can be pending at a time.
     */
    private final File external, game, saves, staging, transaction, lockFile;
    private final Faults faults;
    public GameArchive(File external, File lockFile) { this(external, lockFile, new Faults() { @Override public void checkpoint(String name) {} }); }
    public GameArchive(File external, File lockFile, Faults faults) {
        this.external = external;
        game = new File(external, "game");
        saves = new File(game, "saves");
        staging = new File(external, ".game-transfers");
        transaction = new File(staging, "transaction");
        this.lockFile = lockFile;
        this.faults = faults;
    }
    /**
     * Any IOException from the path checks is reported as not installed rather than thrown; a
     * zero-length jar or settings file also gives false.
     */
    public static boolean isInstalled(File dir) {
        try {
            GameFiles.assertTreePath(dir);
            File core = new File(dir, "ixnedex-core");
            for (String name : REQUIRED) {
                File f = new File(core, name);
                GameFiles.assertTreePath(f);
                if (!f.isFile() || f.length() == 0L) return false;
            }
            File settings = new File(core, "data/config/settings.json");
            GameFiles.assertTreePath(settings);
            return settings.isFile() && settings.length() > 0L;
        } catch (IOException error) {
            return false;
        }
    }
    public void recover() throws IOException {
        try (GameStorageLock lock = GameStorageLock.acquire(lockFile)) {
            recoverLocked();
        }
    }
    /**
     * The caller must already hold the lock; recover, begin, listSaves, exportSaves and
     * cleanupFailure all reach this under it.
     */
    public void recoverLocked() throws IOException {
        GameFiles.assertTreePath(external);
        GameFiles.assertTreePath(staging);
        GameFiles.assertTreePath(transaction);
        if (!transaction.exists()) return;
        File journalFile = new File(transaction, "journal.properties");
        File old = new File(transaction, "old");
        File next = new File(transaction, "next");
        // Without a journal nothing was moved yet, because commit writes the journal before moving
        // the target; an "old" directory here therefore cannot be explained and is kept untouched.
        if (!journalFile.exists()) {
            if (old.exists()) throw new IOException("文件事务记录缺失。原文件仍保留在恢复目录，请勿清理应用数据。");
            GameFiles.deleteOwned(staging, transaction);
            return;
        }
        Properties p = new Properties();
        // The size limit is checked before Properties.load reads the file.
        if (journalFile.length() > 4096) throw new IOException("文件事务记录异常，原备份已保留。");
        try (InputStream in = new FileInputStream(journalFile)) { p.load(in); }
        String kind = p.getProperty("kind"), phase = p.getProperty("phase"), token = p.getProperty("token");
        // The token must be 36 characters of lowercase hex and hyphens, the form UUID.toString
        // produces, and hadOld must be exactly "true" or "false".
        if (!("game".equals(kind) || "saves".equals(kind)) || !("prepared".equals(phase) || "committed".equals(phase) || "rollback".equals(phase)) || token == null || !token.matches("[0-9a-f-]{36}") || !Arrays.asList("true", "false").contains(p.getProperty("hadOld"))) {
            throw new IOException("文件事务记录无效，已停止恢复并保留原备份。");
        }
        File target = "game".equals(kind) ? game : saves;
        GameFiles.assertTreePath(target); GameFiles.assertTreePath(old); GameFiles.assertTreePath(next);
        // In the committed phase the new tree is already in place; only its receipt and the
        // staging files remain, and for a game the target must still pass isInstalled.
        if ("committed".equals(phase)) {
            if (target.isDirectory() && ("game".equals(kind) ? isInstalled(target) : true)) {
                removeReceipt(target, token); cleanupTransaction();
            } else throw new IOException("已完成事务的目标文件缺失，恢复副本已保留。");
            return;
        }
        boolean hadOld = Boolean.parseBoolean(p.getProperty("hadOld"));
        // The phase is rewritten to rollback before anything moves, so a crash partway through a
        // rollback resumes as a rollback.
        if (!"rollback".equals(phase)) journal(kind, "rollback", token, hadOld);
        faults.checkpoint("rollback-started");
        // Example: a crash after the "new-moved" checkpoint with hadOld true leaves "old" present
        // and the new tree at target carrying the token; the new tree goes to "rejected" and "old"
        // is moved back.
        if (old.exists()) {
            if (target.exists()) {
                if (!receipt(target, token)) throw new IOException("恢复目标已被修改，原备份已保留。");
                GameFiles.move(target, new File(transaction, "rejected"));
                faults.checkpoint("rollback-new-moved");
            }
            GameFiles.move(old, target);
            faults.checkpoint("rollback-old-restored");
        } else if (!hadOld && target.exists()) {
            if (!receipt(target, token)) throw new IOException("首次导入恢复目标异常，已保留全部文件。");
            GameFiles.move(target, new File(transaction, "rejected"));
        } else if (hadOld && (!target.exists() || receipt(target, token))) {
            throw new IOException("未找到可确认的原文件，已保留恢复目录。");
        }
        cleanupTransaction();
    }
    /**
     * Every other child is deleted before the journal, so an interrupted cleanup still leaves a
     * journal that a later recovery acts on; the directory itself is deleted last, once empty.
     */
    private void cleanupTransaction() throws IOException {
        List<File> children = new ArrayList<>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(transaction.toPath())) {
            for (Path path : stream) if (!path.getFileName().toString().equals("journal.properties")) children.add(path.toFile());
        }
        for (File child : children) { GameFiles.deleteOwned(transaction, child); faults.checkpoint("cleanup-child"); }
        File journalFile = new File(transaction, "journal.properties");
        if (journalFile.exists()) { Files.delete(journalFile.toPath()); }
        GameFiles.syncDirectory(transaction); Files.delete(transaction.toPath()); GameFiles.syncDirectory(staging);
    }
    /**
     * Recovery runs first so that a leftover transaction is resolved before this one reuses the
     * same directory names.
     */
    private void begin() throws IOException { recoverLocked(); GameFiles.mkdir(external); GameFiles.mkdir(staging); GameFiles.mkdir(transaction); }
    /**
     * A recovery error is attached as suppressed, so the caller still receives the original
     * failure.
     */
    private void cleanupFailure(Exception failure) {
        try { recoverLocked(); } catch (IOException recoveryFailure) { failure.addSuppressed(recoveryFailure); }
    }
    public Result importGame(ModTransfer.Source source, boolean replace) throws IOException { return importGame(source, replace, null); }
    public Result importGame(ModTransfer.Source source, boolean replace, File originalGame) throws IOException {
        try (GameStorageLock lock = GameStorageLock.acquire(lockFile)) { begin();
            try {
                // An installed game is replaced only when replace is true; with no game installed
                // the flag has no effect.
                if (isInstalled(game) && !replace) throw new IOException("已有游戏，请使用离线更新并确认替换。");
                File capture = new File(transaction, "source.package"), decoded = new File(transaction, "decoded"), next = new File(transaction, "next");
                GameFiles.Captured captured = GameFiles.capture(source, capture);
                GameFiles.extractGame(capture, decoded, GameFiles.size(saves), originalGame);
                List<File> cores = new ArrayList<>();
                // The core directory is the parent of starfarer_obf.jar; zero copies or more than
                // one copy anywhere in the package fail.
                GameFiles.walk(decoded, (file, relative, a) -> { if (file.getName().equals("starfarer_obf.jar")) cores.add(file.getParentFile()); });
                if (cores.size() != 1) throw new IOException("游戏包必须包含一份完整游戏，未能唯一识别 ixnedex-core。");
                File found = cores.get(0); boolean nested = !found.getName().equals("ixnedex-core"); GameFiles.mkdir(next);
                // A core directory with another name is moved in as ixnedex-core, and its
                // siblings are dropped.
                if (nested) GameFiles.move(found, new File(next, "ixnedex-core"));
                else {
                    // Example: a parent holding ixnedex-core, mods and saves moves ixnedex-core
                    // and mods into next, while saves is dropped by excludeGamePath.
                    File parent = found.getParentFile(); List<File> entries = new ArrayList<>();
                    try (DirectoryStream<Path> stream = Files.newDirectoryStream(parent.toPath())) { for (Path path : stream) entries.add(path.toFile()); }
                    for (File entry : entries) if (!excludeGamePath(entry.getName())) GameFiles.move(entry, new File(next, entry.getName()));
                }
                // Current saves are copied into the new tree, so replacing the game keeps them and
                // the game and its saves swap in a single commit.
                removeImportedState(next); validateGame(next); if (saves.exists()) GameFiles.copyTree(saves, new File(next, "saves")); else GameFiles.mkdir(new File(next, "saves"));
                // This runs after extraction and before commit, so a failure here still goes
                // through cleanupFailure.
                captured.verify();
                faults.checkpoint("validated"); commit("game", next);
                return new Result(replace ? "游戏已更新。原存档已保留；旧游戏、Mod 和游戏设置已替换。源游戏包保留。" : "游戏已导入，可返回启动器启动。手机已有存档和源游戏包均保留。", Collections.<String>emptyList());
            } catch (IOException | RuntimeException failure) { cleanupFailure(failure); throw failure; }
        }
    }
    /**
     * Returns true for paths to drop. Example: "ixnedex-core/saves/x" loses its prefix, becomes
     * "saves/x", and is dropped through its first component "saves".
     */
    private static boolean excludeGamePath(String relative) {
        String path = GameFiles.key(relative);
        // mods is tested before the ixnedex-core prefix is stripped, so only a top-level mods
        // path is kept this way.
        if (path.equals("mods") || path.startsWith("mods/")) return false;
        if (path.startsWith("ixnedex-core/")) path = path.substring("ixnedex-core/".length());
        String first = path.split("/")[0];
        if (Arrays.asList("saves", "screenshots", "logs", "cache", "preferences", ".java", ".userprefs", "license", ".game-transfers", ".mobile-mod-staging", ".mobile-mod-conversion", ".mobile-mod-backups", ".mobile-transfer-receipt").contains(first)) return true;
        if (path.equals("home/.java") || path.startsWith("home/.java/") || path.equals("home/preferences") || path.startsWith("home/preferences/")) return true;
        // These names and *.log are excluded only at the top, after the prefix is stripped:
        // "ixnedex-core/a.log" is excluded, "data/a.log" is kept.
        return path.split("/").length == 1 && (Arrays.asList("prefs.xml", "serial.txt", "serial.key", "license.key", "license-receipt.json", "license-receipt.properties", "game-storage.lock").contains(first) || first.endsWith(".log"));
    }
    /**
     * Matches are collected during the walk and deleted afterwards, so the tree is not changed
     * while it is being walked; a matching directory's subtree is skipped, so only the directory
     * itself is listed.
     */
    private static void removeImportedState(File root) throws IOException {
        final List<File> stale = new ArrayList<>();
        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override public FileVisitResult preVisitDirectory(Path path, BasicFileAttributes a) {
                // Relative paths use '/' separators so they match the keys excludeGamePath tests.
                if (!path.equals(root.toPath()) && excludeGamePath(root.toPath().relativize(path).toString().replace(File.separatorChar, '/'))) { stale.add(path.toFile()); return FileVisitResult.SKIP_SUBTREE; }
                return FileVisitResult.CONTINUE;
            }
            @Override public FileVisitResult visitFile(Path path, BasicFileAttributes a) {
                if (excludeGamePath(root.toPath().relativize(path).toString().replace(File.separatorChar, '/'))) stale.add(path.toFile());
                return FileVisitResult.CONTINUE;
            }
        });
        for (File file : stale) GameFiles.deleteOwned(root, file);
    }
    /**
     * Goes beyond isInstalled: graphics and sounds must be non-empty directories, each jar must
     * open as a ZIP with entries, and the main jar must contain the launcher class.
     */
    private static void validateGame(File next) throws IOException {
        if (!isInstalled(next)) throw new IOException("游戏包不完整：需要 ixnedex-core 内的游戏 JAR 和 data/config/settings.json。");
        for (String dir : new String[]{"graphics", "sounds"}) {
            File f = new File(next, "ixnedex-core/" + dir);
            if (!f.isDirectory() || GameFiles.size(f) == 0L) throw new IOException("游戏包缺少 " + dir + " 资源，请选择完整游戏压缩包。");
        }
        for (String jar : REQUIRED) try (ZipFile check = new ZipFile(new File(next, "ixnedex-core/" + jar))) {
            if (!check.entries().hasMoreElements()) throw new IOException("游戏 JAR 为空。");
            if (jar.equals("starfarer_obf.jar") && check.getEntry("com/fs/starfarer/StarfarerLauncher.class") == null) throw new IOException("游戏 JAR 缺少启动入口。");
        }
    }
    /**
     * Symbolic links, non-directories, "common", and folders lacking a payload or a descriptor.xml
     * file are skipped; a missing saves directory gives an empty list.
     */
    public List<Save> listSaves() throws IOException {
        try (GameStorageLock lock = GameStorageLock.acquire(lockFile)) { recoverLocked();
            List<Save> result = new ArrayList<>(); GameFiles.assertTreePath(saves); if (!saves.isDirectory()) return result;
            try (DirectoryStream<Path> stream = Files.newDirectoryStream(saves.toPath())) { for (Path path : stream) {
                boolean regular = !Files.isSymbolicLink(path) && Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS);
                String key = GameFiles.key(path.getFileName().toString()); if (regular && !key.equals("common")) {
                    File f = path.toFile(); if (GameFiles.hasSavePayload(f) && new File(f, "descriptor.xml").isFile()) result.add(new Save(f));
                }
            }} result.sort(new Comparator<Save>() { public int compare(Save a, Save b) { return Long.compare(b.modified, a.modified); } });
            return result;
        }
    }
    public Result importSaves(ModTransfer.Source source) throws IOException {
        try (GameStorageLock lock = GameStorageLock.acquire(lockFile)) { begin();
            try {
                if (!isInstalled(game)) throw new IOException("请先导入游戏，再导入存档。");
                File capture = new File(transaction, "source.zip"), decoded = new File(transaction, "decoded"), next = new File(transaction, "next");
                GameFiles.Captured captured = GameFiles.capture(source, capture);
                GameFiles.extract(capture, decoded, GameFiles.size(saves));
                // A save is any directory at any depth that holds descriptor.xml and a payload,
                // including the decoded root itself.
                List<File> found = new ArrayList<>(); GameFiles.walk(decoded, (file, relative, a) -> { if (file.getName().equals("descriptor.xml") && GameFiles.hasSavePayload(file.getParentFile())) found.add(file.getParentFile()); });
                if (found.isEmpty()) throw new IOException("ZIP 中未找到 descriptor.xml 和对应的 campaign.xml / campaign.zip 存档正文。");
                for (File folder : found) {
                    if (GameFiles.key(folder.getName()).equals("common")) throw new IOException("common 是公共数据目录，不能作为独立存档导入。");
                    GameFiles.validSave(folder);
                    // Nested saves are refused because moving the outer folder would also carry
                    // the inner one, which is then moved a second time.
                    for (File other : found) if (!folder.equals(other) && other.toPath().startsWith(folder.toPath())) throw new IOException("ZIP 存档目录相互嵌套，无法安全导入。");
                }
                // next starts as a copy of the current saves, so the commit replaces the saves
                // directory with the old saves plus the imported ones.
                GameFiles.copyTree(saves, next); Set<String> names = new HashSet<>();
                try (DirectoryStream<Path> stream = Files.newDirectoryStream(next.toPath())) { for (Path path : stream) names.add(GameFiles.key(path.getFileName().toString())); }
                List<String> imported = new ArrayList<>(); int renamed = 0;
                for (File folder : found) {
                    String base = folder.equals(decoded) ? "imported-save" : folder.getName();
                    // Example: if "alpha" exists, the name becomes "alpha-import-2", then
                    // "alpha-import-3" and so on; the base is cut to 180 characters before a
                    // suffix is added, and names are compared by their key.
                    GameFiles.path(base); String name = base; int n = 2; while (names.contains(GameFiles.key(name))) name = base.substring(0, Math.min(base.length(), 180)) + "-import-" + n++;
                    if (!name.equals(base)) renamed++; names.add(GameFiles.key(name)); GameFiles.move(folder, new File(next, name)); imported.add(name);
                }
                captured.verify();
                faults.checkpoint("validated"); commit("saves", next);
                return new Result("已导入 " + imported.size() + " 个存档" + (renamed == 0 ? "。" : "，其中 " + renamed + " 个同名存档另存为副本。") + "原存档和源 ZIP 均保留。", imported);
            } catch (IOException | RuntimeException failure) { cleanupFailure(failure); throw failure; }
        }
    }
    /**
     * Saves are written as "saves/<folder>/<path>" entries in selection order; the wrapper's close
     * only flushes, so closing the ZIP stream leaves the caller's output open.
     */
    public void exportSaves(List<String> folders, OutputStream output) throws IOException {
        try (GameStorageLock lock = GameStorageLock.acquire(lockFile)) { recoverLocked(); if (folders == null || folders.isEmpty()) throw new IOException("请至少选择一个存档。");
            LinkedHashMap<String, File> selected = new LinkedHashMap<>();
            // A name must be unchanged by GameFiles.path, contain no slash, not be "common", and
            // not repeat an earlier name by key.
            for (String folder : folders) { if (!GameFiles.path(folder).equals(folder) || folder.contains("/") || GameFiles.key(folder).equals("common") || selected.containsKey(GameFiles.key(folder))) throw new IOException("存档选择无效或重复。"); File dir = new File(saves, folder); GameFiles.validSave(dir); GameFiles.size(dir); selected.put(GameFiles.key(folder), dir); }
            try (ZipOutputStream zip = new ZipOutputStream(new FilterOutputStream(output) { @Override public void close() throws IOException { flush(); } })) {
                final byte[] buffer = new byte[128 * 1024];
                for (final File root : selected.values()) GameFiles.walk(root, (file, relative, before) -> {
                    String entryName = "saves/" + root.getName() + "/" + GameFiles.path(relative); ZipEntry entry = new ZipEntry(entryName); entry.setTime(before.lastModifiedTime().toMillis()); zip.putNextEntry(entry);
                    // Reading more bytes than the size recorded before the copy aborts at once
                    // instead of copying a growing file.
                    MessageDigest sha = GameFiles.sha(); long copied = 0L; try (InputStream in = new BufferedInputStream(new FileInputStream(file))) { int read; while ((read = in.read(buffer)) != -1) { copied += read; if (copied > before.size()) throw new IOException("存档在导出期间发生变化。"); zip.write(buffer, 0, read); sha.update(buffer, 0, read); } } zip.closeEntry();
                    GameFiles.assertTreePath(file); BasicFileAttributes after = Files.readAttributes(file.toPath(), BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
                    // After the copy, the size, type and timestamp must match, and the hash of the
                    // bytes written must equal a fresh digest of the file, or the export throws.
                    if (copied != before.size() || !after.isRegularFile() || after.size() != before.size() || !after.lastModifiedTime().equals(before.lastModifiedTime()) || !Arrays.equals(sha.digest(), GameFiles.digest(file))) throw new IOException("存档在导出期间发生变化，导出文件未完成。");
                });
                zip.finish(); zip.flush();
            }
        }
    }
    /**
     * The order matters: the receipt and the "prepared" journal are durable before any move, so
     * recovery always knows the token and whether an old tree existed.
     */
    private void commit(String kind, File next) throws IOException {
        File target = kind.equals("game") ? game : saves; File old = new File(transaction, "old");
        String token = UUID.randomUUID().toString(); boolean hadOld = target.exists();
        File receiptFile = new File(next, GameFiles.RECEIPT);
        // CREATE_NEW makes the write fail if next already holds a receipt file.
        Files.write(receiptFile.toPath(), token.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE_NEW); GameFiles.syncFile(receiptFile); GameFiles.sealDirectories(next);
        journal(kind, "prepared", token, hadOld); faults.checkpoint("prepared"); if (hadOld) GameFiles.move(target, old); faults.checkpoint("old-moved");
        GameFiles.move(next, target); faults.checkpoint("new-moved"); journal(kind, "committed", token, hadOld); faults.checkpoint("committed");
        try { removeReceipt(target, token); cleanupTransaction(); } catch (IOException kept) { /* the committed journal lets a later recovery finish the cleanup */ }
    }
    /**
     * Written to a temporary file, synced, then atomically renamed over the journal and the
     * directory synced, so a reader sees either the previous journal or the new one, never a
     * partial file.
     */
    private void journal(String kind, String phase, String token, boolean hadOld) throws IOException {
        Properties p = new Properties(); p.setProperty("kind", kind); p.setProperty("phase", phase); p.setProperty("token", token); p.setProperty("hadOld", Boolean.toString(hadOld));
        File tmp = new File(transaction, "journal.tmp"), actual = new File(transaction, "journal.properties");
        try (FileOutputStream out = new FileOutputStream(tmp)) { p.store(out, "Offline file transaction"); out.getFD().sync(); }
        Files.move(tmp.toPath(), actual.toPath(), StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING); GameFiles.syncDirectory(transaction);
    }
    /**
     * The length is compared before reading, so a receipt file of the wrong size is rejected
     * without loading its content.
     */
    private static boolean receipt(File dir, String token) throws IOException {
        File file = new File(dir, GameFiles.RECEIPT); GameFiles.assertTreePath(file);
        return file.isFile() && file.length() == token.length() && token.equals(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }
    /**
     * A missing receipt counts as already removed; a receipt holding a different token throws
     * instead of being deleted.
     */
    private static void removeReceipt(File dir, String token) throws IOException {
        File file = new File(dir, GameFiles.RECEIPT);
        if (!file.exists()) return;
        if (!receipt(dir, token)) throw new IOException("事务标记发生变化，清理已暂停。");
        Files.delete(file.toPath()); GameFiles.syncDirectory(dir);
    }
}
