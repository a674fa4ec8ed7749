/*
 * Keeps a directory of mod folders and a separate staging directory, and changes them through
 * crash-recoverable transactions for install, delete and changes to the enabled list. Each
 * mutating call holds a monitor shared per mods path and first finishes leftover transactions. It
 * then writes a journal directory under staging/.transactions and performs the change with atomic
 * moves. It rewrites the journal as COMMITTED and removes the directory; a failure before commit
 * rolls back from the journal. Stage directories handed out by createStage are recorded under
 * staging/.stages, and install and discardStage accept only recorded stages. Paths are checked to
 * refuse symbolic links, other special entries and redirected ancestors.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.UUID;

public final class ModRepository {
    /**
     * Snapshot of one entry directly under mods. metadata is null when mod_info.json could not be
     * read or validated, and error then holds the reason. enabled is true only when metadata
     * exists and the registry lists its id.
     */
    public static final class Entry {
        public final File folder;
        public final String folderName;
        public final ModMetadata metadata;
        public final String error;
        public final boolean enabled;

        Entry(Path folder, ModMetadata metadata, String error, boolean enabled) {
            this.folder = folder.toFile();
            this.folderName = folder.getFileName().toString();
            this.metadata = metadata;
            this.error = error;
            this.enabled = enabled;
        }
    }

    /**
     * Called with a phase name at fixed points of each transaction. Throwing an IOException there
     * makes the operation fail at exactly that step, so rollback and recovery paths can be
     * exercised through the package-private constructor.
     */
    interface FaultInjector { void checkpoint(String phase) throws IOException; }
    private static final LinkOption[] NOFOLLOW = {LinkOption.NOFOLLOW_LINKS};
    /**
     * Maps each normalized absolute mods path to one monitor, so every instance for the same mods
     * directory in this JVM is serialized. Entries are never removed.
     */
    private static final Map<Path, Object> LOCKS = new HashMap<Path, Object>();
    private static final FaultInjector NO_FAULTS = new FaultInjector() { public void checkpoint(String phase) {} };
    private final Path mods;
    private final Path staging;
    private final Object lock;
    private final FaultInjector faults;
    /**
     * enabled_mods.json inside mods; folderPath rejects that name, so it can never be used as a
     * mod folder.
     */
    private final Path registry;
    /**
     * Holds one subdirectory per in-flight transaction, named by a random UUID.
     */
    private final Path transactions;
    /**
     * Holds one stage-<uuid>.properties record per stage directory created by createStage.
     */
    private final Path allocations;

    public ModRepository(File modsDir, File stagingDir) throws IOException {
        this(modsDir, stagingDir, NO_FAULTS);
    }

    ModRepository(File modsDir, File stagingDir, FaultInjector faults) throws IOException {
        if (modsDir == null || stagingDir == null) throw new IOException("Mod 目录不能为空");
        mods = modsDir.toPath().toAbsolutePath().normalize();
        staging = stagingDir.toPath().toAbsolutePath().normalize();
        // Both paths are absolute and normalized, and Path.startsWith compares whole name
        // elements. So /g/mods with /g/mods/tmp is refused, while /g/mods with /g/mods-stage is
        // accepted.
        if (mods.startsWith(staging) || staging.startsWith(mods)) throw new IOException("暂存目录必须位于 mods 目录之外，且不能包含 mods");
        // Look up or create the shared monitor under the global map's lock, so two constructors
        // for the same path get the same object.
        synchronized (LOCKS) { Object existing = LOCKS.get(mods); if (existing == null) { existing = new Object(); LOCKS.put(mods, existing); } lock = existing; }
        this.faults = faults;
        registry = mods.resolve("enabled_mods.json");
        transactions = staging.resolve(".transactions");
        allocations = staging.resolve(".stages");
        synchronized (lock) {
            createSafeDirectories(mods); createSafeDirectories(staging); createSafeDirectories(transactions); createSafeDirectories(allocations);
            Path owner = staging.resolve(".repository-owner.properties");
            // The owner record binds the staging directory to a single mods path. Journals and
            // allocation records store the mods path and are rejected on mismatch, so a second
            // repository with other mods but the same staging directory fails here instead.
            if (exists(owner)) {
                checkRegular(owner);
                Properties ownerProperties = readProperties(owner);
                if (!mods.toString().equals(ownerProperties.getProperty("mods"))) throw new IOException("暂存目录已属于另一 Mod 仓库");
            } else {
                Properties ownerProperties = new Properties(); ownerProperties.setProperty("mods", mods.toString()); writeProperties(owner, ownerProperties);
            }
            checkRegistryPath();
        }
    }

    /**
     * Read-only calls only check the roots and do not run recovery. They read whatever state an
     * unfinished transaction left behind.
     */
    public List<Entry> list() throws IOException { synchronized (lock) { checkRoots(); return entries(ModRegistry.read(registry.toFile())); } }
    public List<String> enabledIds() throws IOException { synchronized (lock) { checkRoots(); return ModRegistry.read(registry.toFile()).enabledIds(); } }

    public Entry validateForEnable(String folderName) throws IOException {
        synchronized (lock) { checkRoots(); return checkedEnabledEntry(folderName, entries(ModRegistry.read(registry.toFile()))); }
    }

    /**
     * Runs recovery first so no stale transaction is pending. The name is "stage-" plus a
     * 36-character UUID, which is the form the stage-[0-9a-f-]{36} checks elsewhere expect.
     */
    public File createStage() throws IOException {
        synchronized (lock) {
            recoverLocked();
            Path directory = staging.resolve("stage-" + UUID.randomUUID().toString());
            Files.createDirectory(directory);
            Properties allocation = new Properties(); allocation.setProperty("stage", directory.getFileName().toString()); allocation.setProperty("mods", mods.toString());
            // If the allocation record cannot be written, the directory is removed again, so no
            // stage exists that checkedStagePath would refuse.
            try { writeProperties(allocation(directory), allocation); }
            catch (IOException failure) { try { Files.delete(directory); } catch (IOException cleanup) { failure.addSuppressed(cleanup); } throw failure; }
            return directory.toFile();
        }
    }

    public void discardStage(File stageFile) throws IOException {
        synchronized (lock) {
            recoverLocked();
            if (stageFile == null) throw new IOException("暂存目录不能为空");
            Path stage = stageFile.toPath().toAbsolutePath().normalize();
            // Only a stage directory directly under staging is accepted, never a path nested
            // inside one.
            if (!staging.equals(stage.getParent()) || !stage.getFileName().toString().matches("stage-[0-9a-f-]{36}")) throw new IOException("只能清理完整的导入工作目录");
            // Discarding is idempotent: when both the directory and its record are already gone,
            // nothing happens. A directory whose record is missing fails in checkedStagePath and
            // is left in place.
            if (!exists(stage) && !exists(allocation(stage))) return;
            checkedStagePath(stage);
            if (exists(stage)) deleteTree(stage);
            // The record is removed last, so a failure while deleting the tree leaves a record
            // that still authorizes a retry or recover().
            Files.delete(allocation(stage));
        }
    }

    public Entry install(File stageFile, String requestedFolderName) throws IOException {
        synchronized (lock) {
            recoverLocked();
            // The path may be the stage itself or any folder inside one, for example
            // staging/stage-<uuid>/MyMod.
            Path stage = stagePath(stageFile);
            validateTree(stage);
            ModMetadata metadata = ModMetadata.read(stage.resolve("mod_info.json").toFile());
            metadata.validateGameReadable();
            ModRegistry currentRegistry = ModRegistry.read(registry.toFile());
            for (Entry entry : entries(currentRegistry)) {
                // Entries without metadata are skipped, so a broken folder does not block an id.
                // Any readable folder with the same id does, even a disabled one.
                if (entry.metadata != null && metadata.id.equals(entry.metadata.id)) throw new IOException("已安装相同 Mod ID：" + metadata.id);
            }
            // A null or blank name falls back to the last path element. Passing
            // staging/stage-<uuid>/MyMod installs as "MyMod"; passing the stage itself installs as
            // "stage-<uuid>".
            String folderName = requestedFolderName == null || requestedFolderName.trim().isEmpty() ? stage.getFileName().toString() : requestedFolderName;
            Path target = folderPath(folderName);
            if (exists(target)) throw new IOException("Mod 文件夹已存在：" + folderName);
            // The stage is journaled relative to staging so rollback can move the folder back. No
            // registry snapshot is taken because install never changes the registry.
            Properties transaction = journal("INSTALL", folderName); transaction.setProperty("stage", staging.relativize(stage).toString());
            Path transactionDir = prepare(transaction, null);
            // The journal is durable before the move. If the process stops after the move but
            // before commit, recovery sees PREPARED and moves the folder back to the stage.
            try { faults.checkpoint("after-journal"); atomicMove(stage, target, false); faults.checkpoint("after-move"); commit(transactionDir, transaction); }
            catch (IOException failure) { rollbackAfterFailure(transactionDir, transaction, failure); throw failure; }
            // enabled is true only if the registry already listed this id before the install.
            return new Entry(target, metadata, null, currentRegistry.isEnabled(metadata.id));
        }
    }

    public void setEnabled(String folderOrId, boolean enabled) throws IOException {
        synchronized (lock) {
            recoverLocked();
            ModRegistry currentRegistry = ModRegistry.read(registry.toFile());
            List<Entry> entries = entries(currentRegistry);
            Entry selected = null;
            // An exact folder-name match wins over an id match. Folder names are unique within one
            // directory, so at most one entry matches here.
            for (Entry entry : entries) if (entry.folderName.equals(folderOrId)) selected = entry;
            if (selected == null) {
                for (Entry entry : entries) if (entry.metadata != null && entry.metadata.id.equals(folderOrId)) { selected = entry; break; }
            }
            if (selected == null) throw new IOException("找不到所选 Mod");
            if (selected.metadata == null) throw new IOException("Mod 信息无效，无法更改启用状态");
            // Only enabling re-validates the mod. Disabling is allowed even for a folder whose
            // tree or game-readability check fails, as long as its metadata was read.
            if (enabled) {
                if (selected.error != null) throw new IOException(selected.error);
                validateTree(selected.folder.toPath());
                selected.metadata.validateGameReadable();
            }
            String id = selected.metadata.id;
            // Nothing is written when the state is already as requested, so no transaction is
            // created.
            if (currentRegistry.isEnabled(id) == enabled) return;
            replaceRegistry(currentRegistry.withEnabled(id, enabled));
        }
    }

    /**
     * The list order becomes the order of enabled ids. An empty list clears every enabled id, and
     * the same folder named twice is rejected as a duplicate id.
     */
    public void replaceEnabledFolders(List<String> folderNames) throws IOException {
        synchronized (lock) {
            recoverLocked();
            if (folderNames == null) throw new IOException("缺少 Mod 启用清单");
            ModRegistry currentRegistry = ModRegistry.read(registry.toFile());
            List<String> ids = new ArrayList<String>();
            if (!folderNames.isEmpty()) {
                List<Entry> entries = entries(currentRegistry);
                for (String folderName : folderNames) {
                    Entry entry = checkedEnabledEntry(folderName, entries);
                    if (ids.contains(entry.metadata.id)) throw new IOException("启用清单含重复 Mod ID");
                    ids.add(entry.metadata.id);
                }
            }
            // List equality is order-sensitive, so reordering the same ids still writes a new
            // registry.
            if (!currentRegistry.enabledIds().equals(ids)) replaceRegistry(currentRegistry.withEnabledIds(ids));
        }
    }

    private Entry checkedEnabledEntry(String folderName, List<Entry> entries) throws IOException {
        // Called for its name checks, so an invalid name fails before the entries are searched.
        folderPath(folderName);
        for (Entry entry : entries) {
            if (!entry.folderName.equals(folderName)) continue;
            if (entry.metadata == null) throw new IOException("Mod 信息无效：" + folderName);
            if (entry.error != null) throw new IOException(entry.error);
            validateTree(entry.folder.toPath()); entry.metadata.validateGameReadable(); return entry;
        }
        throw new IOException("Mod 文件夹已移除：" + folderName);
    }

    /**
     * Delete works even when mod_info.json is unreadable. In that case the registry is carried
     * over unchanged but is still rewritten within the transaction.
     */
    public void delete(String folderName) throws IOException {
        synchronized (lock) {
            recoverLocked();
            Path folder = folderPath(folderName);
            validateTree(folder);
            ModRegistry currentRegistry = ModRegistry.read(registry.toFile());
            ModMetadata metadata = null;
            try { metadata = ModMetadata.read(folder.resolve("mod_info.json").toFile()); } catch (IOException ignore) {}
            ModRegistry updated = metadata == null ? currentRegistry : currentRegistry.withEnabled(metadata.id, false);
            Properties transaction = journal("DELETE", folderName);
            Path transactionDir = prepare(transaction, updated);
            try {
                // The folder is moved into the transaction directory instead of being deleted.
                // Rollback can move it back, and it is removed when the committed directory is
                // cleaned up.
                faults.checkpoint("after-journal"); atomicMove(folder, transactionDir.resolve("tree"), false);
                // Folder move first, then registry replacement, then commit. A failure at any
                // point before the commit leaves both to be undone from the journal.
                faults.checkpoint("after-move"); installRegistry(transactionDir); commit(transactionDir, transaction);
            } catch (IOException failure) { rollbackAfterFailure(transactionDir, transaction, failure); throw failure; }
        }
    }

    /**
     * After finishing transactions, this removes every allocated stage and its record, including
     * stages not yet installed. A record with an unexpected name aborts the loop and leaves the
     * remaining records unprocessed.
     */
    public void recover() throws IOException { synchronized (lock) { recoverLocked(); try (DirectoryStream<Path> allocationFiles = Files.newDirectoryStream(allocations)) {
        for (Path path : allocationFiles) {
            checkRegular(path); String fileName = path.getFileName().toString(); if (!fileName.matches("stage-[0-9a-f-]{36}\\.properties")) throw new IOException("导入暂存分配记录名称无效");
            Path stagePath = checkedStagePath(staging.resolve(fileName.substring(0, fileName.length() - ".properties".length())));
            if (exists(stagePath)) deleteTree(stagePath);
            Files.delete(path);
        }
    } } }

    private void replaceRegistry(ModRegistry updated) throws IOException {
        // REGISTRY journals carry an empty folder; validateJournal skips the folder check for this
        // kind.
        Properties transaction = journal("REGISTRY", ""); Path transactionDir = prepare(transaction, updated);
        try { faults.checkpoint("after-journal"); installRegistry(transactionDir); commit(transactionDir, transaction); }
        catch (IOException failure) { rollbackAfterFailure(transactionDir, transaction, failure); throw failure; }
    }

    /**
     * Builds the listing with one Entry per directory, symbolic link or special entry directly
     * under mods. Each entry's failure is captured as its error instead of aborting the whole
     * listing.
     */
    private List<Entry> entries(ModRegistry currentRegistry) throws IOException {
        List<Entry> result = new ArrayList<Entry>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(mods)) {
            for (Path path : stream) {
                BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW);
                // Regular files, including enabled_mods.json, are skipped. Links and special
                // entries are kept so that checkDirectory turns them into visible errors instead
                // of hiding them.
                if (!attributes.isDirectory() && !attributes.isSymbolicLink() && !attributes.isOther()) continue;
                ModMetadata metadata = null; String error = null;
                try { checkDirectory(path); checkRegular(path.resolve("mod_info.json")); metadata = ModMetadata.read(path.resolve("mod_info.json").toFile()); metadata.validateGameReadable(); }
                catch (IOException failure) { error = shortError(failure); }
                result.add(new Entry(path, metadata, error, metadata != null && currentRegistry.isEnabled(metadata.id)));
            }
        }
        // Counts ids across readable entries. If folders A and B both declare id x, both are
        // replaced with a duplicate-id error while keeping their metadata and enabled flag.
        Map<String, Integer> idsCount = new HashMap<String, Integer>();
        for (Entry entry : result) if (entry.metadata != null) { Integer value = idsCount.get(entry.metadata.id); idsCount.put(entry.metadata.id, value == null ? 1 : value + 1); }
        for (int index = 0; index < result.size(); index++) {
            Entry entry = result.get(index);
            if (entry.metadata != null && idsCount.get(entry.metadata.id) > 1) result.set(index, new Entry(entry.folder.toPath(), entry.metadata, "多个文件夹使用同一 Mod ID：" + entry.metadata.id, entry.enabled));
        }
        // Sorted by folder name ignoring case, so the order does not depend on the directory
        // stream.
        Collections.sort(result, new Comparator<Entry>() { public int compare(Entry left, Entry right) { return left.folderName.compareToIgnoreCase(right.folderName); } });
        return result;
    }

    private Properties journal(String kind, String folderName) {
        Properties properties = new Properties(); properties.setProperty("version", "1"); properties.setProperty("mods", mods.toString());
        properties.setProperty("kind", kind); properties.setProperty("folder", folderName); properties.setProperty("phase", "PREPARED"); return properties;
    }

    private Path prepare(Properties transaction, ModRegistry updated) throws IOException {
        // The directory has a random UUID name, which is the form recoverLocked requires.
        Path directory = transactions.resolve(UUID.randomUUID().toString()); Files.createDirectory(directory);
        try {
            if (updated != null) {
                // registryExisted tells rollback whether to restore the backup or delete the
                // registry. The backup is synced before the journal is written.
                checkRegistryPath(); transaction.setProperty("registryExisted", Boolean.toString(exists(registry)));
                if (exists(registry)) copySynced(registry, directory.resolve("registry-before.json"));
                updated.writeTo(directory.resolve("registry-after.json").toFile());
            }
            // The journal is written last. A crash before this point leaves a directory without
            // journal.properties, which recovery simply deletes because no change was made yet.
            writeProperties(directory.resolve("journal.properties"), transaction); return directory;
        } catch (IOException failure) { try { deleteTree(directory); } catch (IOException cleanup) { failure.addSuppressed(cleanup); } throw failure; }
    }

    /**
     * Replaces the registry with the prepared copy in one rename, so readers see either the old or
     * the new file, never a partial one.
     */
    private void installRegistry(Path directory) throws IOException { checkRegistryPath(); faults.checkpoint("before-registry-replace"); atomicMove(directory.resolve("registry-after.json"), registry, true); faults.checkpoint("after-registry-replace"); }

    private void commit(Path directory, Properties transaction) throws IOException {
        Properties committed = new Properties(); committed.putAll(transaction); committed.setProperty("phase", "COMMITTED");
        // The COMMITTED journal goes to journal.next and is then renamed over journal.properties.
        // The journal is therefore always complete as either PREPARED or COMMITTED, and this
        // rename is the commit point.
        Path next = directory.resolve("journal.next"); writeProperties(next, committed); atomicMove(next, directory.resolve("journal.properties"), true);
        // A failed cleanup is ignored because the change is already committed; the next
        // recoverLocked deletes the leftover directory.
        faults.checkpoint("after-commit"); try { deleteTree(directory); } catch (IOException ignore) {}
    }

    private void rollbackAfterFailure(Path directory, Properties transaction, IOException failure) {
        try {
            // Re-reads the journal from disk because the failure may come after the commit rename,
            // for example at the after-commit checkpoint. The change then stands and nothing is
            // undone.
            Properties persisted = readProperties(directory.resolve("journal.properties"));
            if ("COMMITTED".equals(persisted.getProperty("phase"))) return;
            // Errors from rollback are attached to the original failure as suppressed. The
            // transaction directory then stays in place for the next recovery to retry.
            rollback(directory, transaction); deleteTree(directory);
        } catch (IOException cleanup) { failure.addSuppressed(cleanup); }
    }

    // Finishes every leftover transaction: committed ones are cleaned up, the rest are rolled back.
    private void recoverLocked() throws IOException {
        // Every mutating public method calls this before doing anything else. An invalid
        // transaction directory or journal throws here, and those methods keep failing until it is
        // dealt with.
        checkRoots();
        try (DirectoryStream<Path> folders = Files.newDirectoryStream(transactions)) {
            for (Path directory : folders) {
                checkDirectory(directory); if (!directory.getFileName().toString().matches("[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}")) throw new IOException("暂存事务目录名称无效");
                validateTree(directory); Path journalFile = directory.resolve("journal.properties");
                // No journal means prepare did not finish before anything was moved, so there is
                // nothing to undo.
                if (!exists(journalFile)) { deleteTree(directory); continue; }
                Properties transaction = readProperties(journalFile); validateJournal(transaction);
                if (!"COMMITTED".equals(transaction.getProperty("phase"))) rollback(directory, transaction);
                deleteTree(directory);
            }
        }
    }

    private void validateJournal(Properties transaction) throws IOException {
        String kind = transaction.getProperty("kind");
        // Accepts only version 1, this repository's mods path, one of the three kinds and one of
        // the two phases.
        if (!"1".equals(transaction.getProperty("version")) || !mods.toString().equals(transaction.getProperty("mods")) ||
            (!"INSTALL".equals(kind) && !"DELETE".equals(kind) && !"REGISTRY".equals(kind)) ||
            (!"PREPARED".equals(transaction.getProperty("phase")) && !"COMMITTED".equals(transaction.getProperty("phase")))) throw new IOException("Mod 事务日志无效，未更改游戏文件");
        // INSTALL and DELETE journals must name a valid folder. INSTALL also needs a stage that
        // still has its allocation record, while the other kinds need registryExisted set to
        // exactly true or false.
        if (!"REGISTRY".equals(kind)) folderPath(transaction.getProperty("folder"));
        if ("INSTALL".equals(kind)) journalStage(transaction);
        else if (!"true".equals(transaction.getProperty("registryExisted")) && !"false".equals(transaction.getProperty("registryExisted"))) throw new IOException("Mod 事务缺少启用列表备份状态");
    }

    private void rollback(Path directory, Properties transaction) throws IOException {
        validateJournal(transaction); String kind = transaction.getProperty("kind");
        if ("INSTALL".equals(kind)) {
            Path stage = journalStage(transaction); Path folder = folderPath(transaction.getProperty("folder"));
            // If only the target exists, the move happened and the folder is moved back. If only
            // the stage exists, the move never happened and nothing is changed. If both exist, it
            // throws and both copies are kept.
            if (exists(stage) && exists(folder)) throw new IOException("安装恢复遇到两个同名副本，保留两者等待处理"); if (exists(folder)) { validateTree(folder); checkDirectory(stage.getParent()); atomicMove(folder, stage, false); }
            else if (!exists(stage)) throw new IOException("安装恢复缺少暂存和目标目录");
        } else {
            if ("DELETE".equals(kind)) {
                Path trash = directory.resolve("tree"); Path folder = folderPath(transaction.getProperty("folder"));
                if (exists(trash) && exists(folder)) throw new IOException("删除恢复遇到同名文件夹，保留回收副本等待处理");
                // For DELETE, the copy in tree is moved back. If only the folder exists, the move
                // had not happened yet.
                if (exists(trash)) atomicMove(trash, folder, false); else if (!exists(folder)) throw new IOException("删除恢复缺少原目录和回收副本");
            }
            // Runs for both DELETE and REGISTRY. DELETE always prepared a registry snapshot, so
            // its registry is restored too.
            restoreRegistry(directory, transaction);
        }
    }

    private void restoreRegistry(Path directory, Properties transaction) throws IOException {
        checkRegistryPath();
        if ("true".equals(transaction.getProperty("registryExisted"))) {
            // The backup is copied rather than moved, so registry-before.json survives a failed
            // restore and a later recovery can try again.
            Path backup = directory.resolve("registry-before.json"); checkRegular(backup); Path restorePath = directory.resolve("registry-restore.json");
            copySynced(backup, restorePath); atomicMove(restorePath, registry, true);
        } else if (exists(registry)) Files.delete(registry);
    }

    private Path journalStage(Properties transaction) throws IOException { String value = transaction.getProperty("stage"); if (value == null) throw new IOException("安装事务缺少暂存目录"); return checkedStagePath(staging.resolve(value).normalize()); }

    private Path stagePath(File stageFile) throws IOException { if (stageFile == null) throw new IOException("暂存 Mod 目录不能为空"); return checkedStagePath(stageFile.toPath().toAbsolutePath().normalize()); }

    /**
     * Checks that a path lies inside a stage created by createStage. For staging/stage-<uuid>/a/b,
     * the first element stage-<uuid> must have a record .stages/stage-<uuid>.properties naming
     * that stage and this mods path.
     */
    private Path checkedStagePath(Path stagePath) throws IOException {
        if (!stagePath.startsWith(staging) || stagePath.equals(staging)) throw new IOException("导入目录不在本仓库暂存区");
        Path relative = staging.relativize(stagePath);
        if (!relative.getName(0).toString().matches("stage-[0-9a-f-]{36}")) throw new IOException("导入目录不是本仓库创建的工作目录");
        Path allocated = staging.resolve(relative.getName(0)); Properties allocation = readProperties(allocation(allocated));
        if (!allocated.getFileName().toString().equals(allocation.getProperty("stage")) || !mods.toString().equals(allocation.getProperty("mods"))) throw new IOException("暂存工作目录分配记录无效");
        checkExistingAncestors(stagePath); return stagePath;
    }
    private Path allocation(Path stageDir) { return allocations.resolve(stageDir.getFileName().toString() + ".properties"); }

    private Path folderPath(String folderName) throws IOException {
        // Names up to 180 characters, without path separators, wildcards, control characters or
        // trailing dots and spaces, and never the registry file name in any case.
        if (folderName == null || folderName.isEmpty() || folderName.equals(".") || folderName.equals("..") || folderName.length() > 180 ||
            folderName.matches(".*[<>:\"/\\\\|?*\\p{Cntrl}].*") || folderName.endsWith(".") || folderName.endsWith(" ") || folderName.equalsIgnoreCase("enabled_mods.json")) throw new IOException("无效的 Mod 文件夹名称");
        // Only the part before the first dot is compared, and matches needs the whole string to
        // match. "con.txt" gives "CON" and is rejected, while "console" gives "CONSOLE" and is
        // allowed.
        String reserved = folderName.split("\\.", 2)[0].toUpperCase(Locale.ROOT); if (reserved.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")) throw new IOException("不支持的 Mod 文件夹名称");
        // The resolved parent must be mods itself, so the name is a single element. An existing
        // path must be a real directory.
        Path path = mods.resolve(folderName).normalize(); if (!mods.equals(path.getParent())) throw new IOException("Mod 路径越界"); if (exists(path)) checkDirectory(path); return path;
    }

    private void checkRoots() throws IOException { checkDirectory(mods); checkDirectory(staging); checkDirectory(transactions); checkDirectory(allocations); checkRegistryPath(); }
    private void checkRegistryPath() throws IOException { if (exists(registry)) checkRegular(registry); }
    /**
     * Links are not followed, so a dangling symbolic link still counts as existing.
     */
    private static boolean exists(Path path) { return Files.exists(path, NOFOLLOW); }

    private static void createSafeDirectories(Path path) throws IOException { checkExistingAncestors(path); Files.createDirectories(path); checkDirectory(path); }
    /**
     * Walks from the path up to the filesystem root. Components that do not exist yet are skipped,
     * so paths about to be created still pass.
     */
    private static void checkExistingAncestors(Path path) throws IOException {
        while (path != null) {
            // A component whose real path differs when links are followed resolves elsewhere
            // through a link somewhere above it, and is refused.
            if (exists(path)) { BasicFileAttributes attributes = Files.readAttributes(path, BasicFileAttributes.class, NOFOLLOW); if (attributes.isSymbolicLink() || attributes.isOther()) throw new IOException("不允许符号链接或目录联接"); if (!path.toRealPath().equals(path.toRealPath(LinkOption.NOFOLLOW_LINKS))) throw new IOException("不允许重定向目录路径"); }
            path = path.getParent();
        }
    }
    private static void checkDirectory(Path path) throws IOException { checkExistingAncestors(path); if (!Files.isDirectory(path, NOFOLLOW)) throw new IOException("Mod 目录不存在或不是目录"); }
    private static void checkRegular(Path path) throws IOException { checkExistingAncestors(path); if (!Files.isRegularFile(path, NOFOLLOW)) throw new IOException("Mod 配置不存在或不是普通文件"); }

    /**
     * walkFileTree does not follow links by default, so a link inside the tree reaches visitFile
     * and fails checkRegular.
     */
    private static void validateTree(Path root) throws IOException {
        checkDirectory(root);
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes attributes) throws IOException { checkDirectory(directory); return FileVisitResult.CONTINUE; }
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException { checkRegular(file); return FileVisitResult.CONTINUE; }
        });
    }

    private static void deleteTree(Path root) throws IOException {
        // The whole tree is validated before anything is deleted, so a tree containing a link is
        // left untouched. A failure partway through the deletion itself leaves part of the tree
        // behind.
        validateTree(root);
        Files.walkFileTree(root, new SimpleFileVisitor<Path>() {
            public FileVisitResult visitFile(Path file, BasicFileAttributes attributes) throws IOException { checkRegular(file); Files.delete(file); return FileVisitResult.CONTINUE; }
            public FileVisitResult postVisitDirectory(Path directory, IOException failure) throws IOException { if (failure != null) throw failure; checkDirectory(directory); Files.delete(directory); return FileVisitResult.CONTINUE; }
        });
    }

    private static void atomicMove(Path source, Path target, boolean replace) throws IOException {
        // Without replace, an existing target is refused up front instead of relying on the move's
        // own behaviour.
        checkExistingAncestors(source); checkExistingAncestors(target); if (!replace && exists(target)) throw new IOException("目标目录已存在");
        try {
            if (replace) Files.move(source, target, StandardCopyOption.ATOMIC_MOVE, StandardCopyOption.REPLACE_EXISTING);
            else Files.move(source, target, StandardCopyOption.ATOMIC_MOVE);
        } catch (AtomicMoveNotSupportedException failure) { throw new IOException("此存储位置不支持原子提交；请使用与 mods 同一文件系统的暂存区", failure); }
    }

    private static void copySynced(Path source, Path target) throws IOException {
        checkRegular(source); checkExistingAncestors(target);
        try (FileInputStream input = new FileInputStream(source.toFile()); FileOutputStream output = new FileOutputStream(target.toFile())) {
            // The copy is synced to disk before the journal that refers to it is written.
            byte[] buffer = new byte[65536]; int count; while ((count = input.read(buffer)) != -1) output.write(buffer, 0, count); output.getFD().sync();
        }
    }

    private static Properties readProperties(Path path) throws IOException {
        checkRegular(path); Properties properties = new Properties();
        try { try (FileInputStream input = new FileInputStream(path.toFile())) { properties.load(input); } }
        catch (IllegalArgumentException failure) { throw new IOException("Mod 事务或暂存记录损坏", failure); }
        return properties;
    }

    private static void writeProperties(Path path, Properties properties) throws IOException {
        checkExistingAncestors(path);
        // Syncs after writing so the journal or record is on disk before the next step relies on
        // it.
        try (FileOutputStream output = new FileOutputStream(path.toFile())) { properties.store(output, "Mod repository transaction"); output.getFD().sync(); }
    }

    /**
     * Falls back to a fixed message when the exception has no message, so an entry with an error
     * never shows an empty one.
     */
    private static String shortError(IOException failure) { String message = failure.getMessage(); return message == null || message.isEmpty() ? "Mod 信息读取失败" : message; }
}
