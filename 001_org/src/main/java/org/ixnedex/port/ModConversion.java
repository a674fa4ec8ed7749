/*
 * Converts files inside one Mod folder to supplied replacement bytes as a recoverable transaction,
 * and can later put the original bytes back. Each Mod folder directly under mods gets a
 * transaction directory in the store, named by the SHA-256 of the folder name. That directory
 * holds a checksummed properties manifest plus numbered .original backups and .next staged files.
 * apply writes the manifest as BUILDING, then PREPARED, then COMMITTED, so recover can either
 * delete an unused build or roll back a partial write; restore and rollback pass through RESTORING
 * or ROLLING_BACK to RESTORED, then delete the directory. applyAdditional stacks later conversions
 * in nested instances whose store is the parent transaction's layers directory, and restore
 * unwinds the deepest layer first.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Transactional, reversible Mod payload conversion.
 *
 * <p>Original files are backed up and replacements staged before any target is touched;
 * every step is recorded in a checksummed manifest so an interrupted conversion can be
 * rolled back or cleaned up.</p>
 */
public final class ModConversion {
    /**
     * Per-file cap: apply checks both the original and the replacement size against it, and
     * copySync and hashFile throw once a stream passes it.
     */
    private static final long MAX_FILE = 64L * 1024L * 1024L;
    /**
     * Cap on the sum of original plus replacement bytes across one plan; for example, three files
     * of 40 MiB original and 45 MiB replacement total 255 MiB and pass.
     */
    static final long MAX_TOTAL = 256L * 1024L * 1024L;
    /**
     * Bounds both the plan size in apply and the item count that read accepts from a manifest.
     */
    static final int MAX_PATCHES = 256;
    /**
     * Makes existence and type tests describe a link itself rather than what it points to.
     */
    private static final LinkOption[] NOFOLLOW = { LinkOption.NOFOLLOW_LINKS };

    /**
     * Normalized absolute game directory; mods is its direct child, and every Mod root must be an
     * immediate entry of mods.
     */
    private final Path game;
    private final Path mods;
    /**
     * Either the hidden default store under the game directory or, for a nested instance, a parent
     * transaction's layers directory.
     */
    private final Path store;
    /**
     * Receives a named checkpoint after each durable step; an implementation that throws drives
     * apply and rollback into their failure paths.
     */
    private final FaultInjector faults;
    /**
     * Nesting depth: 0 for the top-level instance, and additional refuses to go past 16.
     */
    private final int layer;

    /**
     * Phases reported are building, staged-i, prepared, written-i, committed, restore-prepared,
     * restored-i and restored, each after the on-disk state for that phase is in place.
     */
    interface FaultInjector {
        void checkpoint(String phase) throws IOException;
    }

    public ModConversion(File gameDir) {
        // Public callers get a no-op injector, so checkpoints never interrupt them.
        this(gameDir, phase -> { });
    }

    ModConversion(File gameDir, FaultInjector injector) {
        this(gameDir, injector, null, 0);
    }

    private ModConversion(File gameDir, FaultInjector injector, Path transactionDir, int layer) {
        if (gameDir == null || injector == null) {
            throw new IllegalArgumentException("Missing conversion storage");
        }
        this.game = gameDir.toPath().toAbsolutePath().normalize();
        this.mods = game.resolve("mods");
        // A null transactionDir selects the default store; additional passes the parent's layers
        // directory instead.
        this.store = transactionDir == null
                ? game.resolve(".mobile-mod-conversion")
                : transactionDir;
        this.faults = injector;
        this.layer = layer;
    }

    /**
     * Recovers every transaction in the store. Entries are collected before any is processed
     * because recovery deletes directories inside the store. The first failure propagates and
     * leaves the remaining entries untouched.
     */
    public void recover() throws IOException {
        roots();
        if (!exists(store)) {
            return;
        }
        directory(store);
        List<Path> children = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(store)) {
            for (Path child : stream) {
                children.add(child);
            }
        }
        for (Path child : children) {
            recoverTransaction(child);
        }
    }

    /**
     * Recovers only the selected Mod's transaction, and recoverTransaction also checks that the
     * manifest names that same Mod.
     */
    public void recover(File modDir) throws IOException {
        Path root = modRoot(modDir);
        Path tx = transaction(root);
        if (exists(store)) {
            directory(store);
        }
        if (exists(tx)) {
            recoverTransaction(tx, root);
        }
    }

    private void recoverTransaction(Path tx) throws IOException {
        recoverTransaction(tx, null);
    }

    private void recoverTransaction(Path tx, Path selectedRoot) throws IOException {
        directory(tx);
        // Only 64 lowercase hex names, the form transaction produces, are handled; anything else
        // stops recovery and is left alone.
        if (!tx.getFileName().toString().matches("[a-f0-9]{64}")) {
            throw new IOException("转换备份目录包含未知记录，已保留，请勿手动合并备份");
        }
        Path committed = tx.resolve("manifest.properties");
        // Without manifest.properties, only the very first write can have been interrupted,
        // because write creates manifest.tmp and then renames it. That means either nothing was
        // recorded or the tmp file holds the initial BUILDING record.
        if (!exists(committed)) {
            if (empty(tx)) {
                Files.delete(tx);
                return;
            }
            Record prepared = read(tx, true);
            if (selectedRoot != null && !selectedRoot.equals(prepared.root)) {
                throw new IOException("转换备份与所选 Mod 不匹配");
            }
            // A tmp-only record that is not BUILDING cannot come from apply, so it is kept rather
            // than guessed at.
            if (!"BUILDING".equals(prepared.state)) {
                throw new IOException("转换记录不完整，已保留备份");
            }
            cleanup(prepared);
            return;
        }
        Record record = read(tx, false);
        if (selectedRoot != null && !selectedRoot.equals(record.root)) {
            throw new IOException("转换备份与所选 Mod 不匹配");
        }
        // Nested layers are recovered before this record is acted on. A parent marked RESTORING
        // also restores its child, because restore() writes that state on the top record just
        // before restoring the layers beneath it. A deleted Mod folder leaves the layers as they
        // are, as it leaves a committed record.
        if (exists(tx.resolve("layers")) && exists(record.root)) {
            ModConversion child = additional(tx);
            child.recover(record.root.toFile());
            if ("RESTORING".equals(record.state)) {
                child.restore(record.root.toFile());
            }
        }
        // COMMITTED stays as is, and BUILDING is deleted because targets are untouched in that
        // state. RESTORED has its originals verified before deletion. PREPARED, RESTORING and
        // ROLLING_BACK all fall through to rollback.
        if ("COMMITTED".equals(record.state)) {
            return;
        }
        if ("BUILDING".equals(record.state)) {
            cleanup(record);
            return;
        }
        if ("RESTORED".equals(record.state)) {
            verifyOriginalTargets(record);
            cleanup(record);
            return;
        }
        rollback(record, false);
    }

    public String apply(File modDir, List<ModCompatibility.Patch> patches) throws IOException {
        Path root = modRoot(modDir);
        Path tx = transaction(root);
        // Only one transaction per Mod folder is allowed; stacking has to go through
        // applyAdditional.
        if (exists(tx)) {
            throw new IOException("此 Mod 已有转换备份；请先恢复原版，再应用新方案");
        }
        if (patches == null || patches.isEmpty()) {
            return "没有需要转换的文件";
        }
        if (patches.size() > MAX_PATCHES) {
            throw new IOException("转换文件过多，请拆分方案");
        }
        Record record = new Record(tx, root, "BUILDING");
        // target requires mod_info.json to exist, so a Mod without it cannot be converted.
        // identityAfter changes only if the plan replaces mod_info.json itself.
        record.identityBefore = hashFile(target(root, "mod_info.json"));
        record.identityAfter = record.identityBefore;
        List<byte[]> replacements = new ArrayList<byte[]>();
        Set<String> paths = new HashSet<String>();
        long largest = 0L;
        // Starts with an 8 MiB margin and adds, per patch, the original size (for its backup) and
        // the replacement size (for the staged file). For example, two files of 10 MiB replaced by
        // 12 MiB each need 8+22+22 = 52 MiB, plus largest 10, so 62 MiB of usable space.
        long required = 8L * 1024L * 1024L;
        long readBytes = 0L;
        for (ModCompatibility.Patch patch : patches) {
            if (patch == null || patch.replacement == null) {
                throw new IOException("转换方案不完整");
            }
            String rel = relative(patch.path);
            // Paths are compared case-insensitively, so two entries that differ only by case are
            // rejected.
            if (!paths.add(rel.toLowerCase(Locale.ROOT))) {
                throw new IOException("转换方案包含重复文件：" + rel);
            }
            Path file = target(root, rel);
            // The plan's hash must still match the file on disk, which rejects plans built from an
            // older scan.
            String before = digest(patch.sha256);
            if (!before.equals(hashFile(file))) {
                throw new IOException("文件已变化，请重新扫描：" + rel);
            }
            // The clone means the hashed bytes and the written bytes are the same array even if
            // the caller changes theirs afterwards.
            byte[] bytes = patch.replacement.clone();
            long originalSize = Files.size(file);
            if (bytes.length > MAX_FILE || originalSize > MAX_FILE) {
                throw new IOException("转换文件超过 64 MiB 限制：" + rel);
            }
            readBytes += bytes.length + originalSize;
            if (readBytes > MAX_TOTAL) {
                throw new IOException("转换方案超过 256 MiB 限制");
            }
            largest = Math.max(largest, originalSize);
            required += originalSize + bytes.length;
            Item item = new Item(rel, before, hash(bytes));
            if ("mod_info.json".equals(rel)) {
                record.identityAfter = item.after;
            }
            record.items.add(item);
            replacements.add(bytes);
        }
        if (game.toFile().getUsableSpace() < required + largest) {
            throw new IOException("空间不足；转换需同时保留原文件、临时文件和恢复空间");
        }

        // The BUILDING manifest is durable before any backup or staged file exists, so recovery
        // always finds a record that lists them.
        ensureStore();
        Files.createDirectory(tx);
        write(record);
        faults.checkpoint("building");
        try {
            // Staging phase: each target is copied to its backup and checked against the before
            // hash, and its replacement is written to .next and checked against the after hash. No
            // target changes here, so cleanup alone undoes this phase.
            for (int i = 0; i < record.items.size(); i++) {
                Item item = record.items.get(i);
                copySync(target(root, item.path), backup(record, i));
                if (!item.before.equals(hashFile(backup(record, i)))) {
                    throw new IOException("备份期间源文件变化：" + item.path);
                }
                writeSync(next(record, i), replacements.get(i));
                if (!item.after.equals(hashFile(next(record, i)))) {
                    throw new IOException("转换临时文件校验失败：" + item.path);
                }
                faults.checkpoint("staged-" + i);
            }
            // Identity may still be original at this point. Every target is rechecked just before
            // PREPARED so a change during staging aborts the conversion.
            requireIdentity(record, false);
            for (Item item : record.items) {
                requireHash(target(root, item.path), item.before,
                        "文件已变化，请重新扫描：" + item.path);
            }
            // Once PREPARED is durable, targets may start changing, and recovery switches from
            // cleanup to rollback.
            record.state = "PREPARED";
            write(record);
            faults.checkpoint("prepared");
            // Each target is rechecked, then replaced by an atomic rename of its staged file, then
            // verified against the after hash.
            for (int i = 0; i < record.items.size(); i++) {
                Item item = record.items.get(i);
                Path file = target(root, item.path);
                requireHash(file, item.before, "转换时检测到外部修改：" + item.path);
                move(next(record, i), file);
                requireHash(file, item.after, "转换写入校验失败：" + item.path);
                faults.checkpoint("written-" + i);
            }
            // The allowConverted flag requires mod_info.json to hash to identityAfter now that
            // every replacement is in place.
            requireIdentity(record, true);
            record.state = "COMMITTED";
            write(record);
            faults.checkpoint("committed");
            return "已转换 " + record.items.size() + " 个文件；原文件已备份，可随时恢复";
        } catch (IOException e) {
            // If the COMMITTED manifest is already on disk, for instance when the committed
            // checkpoint throws, the conversion counts as done.
            if ("COMMITTED".equals(record.state) && "COMMITTED".equals(read(tx, false).state)) {
                return "转换已完成，原文件备份已保留";
            }
            try {
                // The manifest is reread so the cleanup decision follows the durable state, not
                // the in-memory one. BUILDING is deleted and later states are rolled back; if that
                // fails, both messages are combined and the backups stay.
                Record current = read(tx, false);
                if ("BUILDING".equals(current.state)) {
                    cleanup(current);
                } else {
                    rollback(current, false);
                }
            } catch (IOException cleanup) {
                throw new IOException(e.getMessage() + "；自动恢复遇到冲突，备份已保留：" + cleanup.getMessage(), e);
            }
            throw new IOException(e.getMessage() + "；未保留本次转换", e);
        }
    }

    /** Recovers any unfinished conversion first, then stacks the new patches on top of the
     * committed one as an additional backup layer. */
    public String applyAdditional(File modDir, List<ModCompatibility.Patch> patches) throws IOException {
        if (patches == null || patches.isEmpty()) {
            return "没有需要转换的文件";
        }
        // Settles any unfinished transaction first, so the state checks below see only settled
        // records.
        recover(modDir);
        Path root = modRoot(modDir);
        Path tx = transaction(root);
        if (!exists(tx)) {
            return apply(modDir, patches);
        }
        Record previous = read(tx, false);
        if (!"COMMITTED".equals(previous.state)) {
            throw new IOException("旧转换尚未恢复，不能追加兼容修复");
        }
        // Gathers the expected current hash of mod_info.json and every converted file across all
        // layers. Deeper layers are visited later, so their put replaces an earlier value for the
        // same path and the map ends with the latest expected hash.
        Map<Path, String> restoredStates = new LinkedHashMap<Path, String>();
        collectRestore(modDir, restoredStates);
        for (Map.Entry<Path, String> expected : restoredStates.entrySet()) {
            requireHash(expected.getKey(), expected.getValue(),
                    "已转换文件发生外部变化，未追加兼容修复：" + expected.getKey().getFileName());
        }
        ModConversion child = additional(tx);
        // If the next layer already holds a record, the call descends, so new patches always land
        // in the deepest free layer.
        if (child.hasBackup(modDir)) {
            return child.applyAdditional(modDir, patches);
        }
        // The record directly above the free layer must be intact: identity converted, each backup
        // matching before, and each target matching after.
        requireIdentity(previous, true);
        for (int i = 0; i < previous.items.size(); i++) {
            Item item = previous.items.get(i);
            requireHash(backup(previous, i), item.before,
                    "原文件备份损坏：" + item.path);
            requireHash(target(root, item.path), item.after,
                    "已转换文件发生外部变化，请先处理备份：" + item.path);
        }
        // The new record goes into this transaction's layers directory, and this layer's backups
        // stay untouched.
        return child.apply(modDir, patches) + "；此前转换的原始备份继续保留";
    }

    /**
     * Nested instances share the game directory and injector, so at most sixteen layers stack
     * beneath a top-level record.
     */
    private ModConversion additional(Path tx) throws IOException {
        if (layer >= 16) {
            throw new IOException("兼容修复备份层数达到上限，请还原后重新转换");
        }
        return new ModConversion(game.toFile(), faults, tx.resolve("layers"), layer + 1);
    }

    /**
     * Each level must be COMMITTED and have valid backups. It contributes its identityAfter and
     * item after hashes, then recurses into its own layers.
     */
    private void collectRestore(File modDirectory, Map<Path, String> restored) throws IOException {
        Path root = modRoot(modDirectory);
        Path tx = transaction(root);
        if (!exists(tx)) {
            return;
        }
        Record record = read(tx, false);
        if (!"COMMITTED".equals(record.state)) {
            throw new IOException("请先恢复未完成的转换事务");
        }
        restored.put(target(root, "mod_info.json"), record.identityAfter);
        for (int i = 0; i < record.items.size(); i++) {
            Item item = record.items.get(i);
            requireHash(backup(record, i), item.before, "原文件备份损坏：" + item.path);
            restored.put(target(root, item.path), item.after);
        }
        if (exists(tx.resolve("layers"))) {
            additional(tx).collectRestore(modDirectory, restored);
        }
    }

    public String restore(File modDir) throws IOException {
        Path root = modRoot(modDir);
        Path tx = transaction(root);
        if (!exists(tx)) {
            return "此 Mod 没有转换备份";
        }
        // For stacked records, recovery runs first and may remove the transaction entirely.
        // Otherwise, every expected hash is checked before anything is written. The top record is
        // marked RESTORING before the layers below are restored, so an interruption makes
        // recoverTransaction restore those layers and then roll back the top.
        if (exists(tx.resolve("layers"))) {
            recover(modDir);
            if (!exists(tx)) {
                return "已恢复转换前的原文件；其他文件与 Mod 启用状态保持不变";
            }
            Map<Path, String> expected = new LinkedHashMap<Path, String>();
            collectRestore(modDir, expected);
            for (Map.Entry<Path, String> item : expected.entrySet()) {
                requireHash(item.getKey(), item.getValue(),
                        "文件已被外部修改，未覆盖且保留全部转换备份：" + item.getKey().getFileName());
            }
            Record top = read(tx, false);
            top.state = "RESTORING";
            write(top);
            additional(tx).restore(modDir);
        }
        Record record = read(tx, false);
        // The manifest's folder must resolve to the selected root.
        if (!root.equals(record.root)) {
            throw new IOException("转换备份与 Mod 不匹配");
        }
        if ("BUILDING".equals(record.state)) {
            cleanup(record);
            return "已清理未执行的转换";
        }
        // RESTORED means the originals are already in place, so only verification and deletion
        // remain. Every other state, including COMMITTED, goes through rollback.
        if ("RESTORED".equals(record.state)) {
            verifyOriginalTargets(record);
            cleanup(record);
        } else {
            rollback(record, true);
        }
        return "已恢复转换前的原文件；其他文件与 Mod 启用状态保持不变";
    }

    public boolean hasBackup(File modDir) {
        // Any failure, including an invalid selection, is reported as having no backup.
        try {
            return exists(transaction(modRoot(modDir)));
        } catch (IOException | RuntimeException ignored) {
            return false;
        }
    }

    /**
     * Discards the records of a Mod folder that no longer exists. Only a single-segment name is
     * accepted, and only COMMITTED or RESTORED records are dropped. Nested layers are handled
     * first with the same name, because cleanup refuses a non-empty layers directory.
     */
    public void forgetDeletedMod(String directoryName) throws IOException {
        roots();
        String name = relative(directoryName);
        if (name.indexOf('/') >= 0) {
            throw new IOException("只能清理已删除 Mod 的直接文件夹备份");
        }
        Path expectedRoot = mods.resolve(name);
        if (exists(expectedRoot)) {
            throw new IOException("Mod 文件夹仍存在，不能丢弃转换备份");
        }
        Path tx = transaction(expectedRoot);
        if (!exists(tx)) {
            return;
        }
        Record record = read(tx, false);
        if (!"COMMITTED".equals(record.state) && !"RESTORED".equals(record.state)) {
            throw new IOException("Mod 仍有未完成的转换，已保留恢复记录");
        }
        if (exists(tx.resolve("layers"))) {
            ModConversion child = additional(tx);
            child.forgetDeletedMod(directoryName);
        }
        cleanup(record);
    }

    /**
     * Puts the original bytes back. A deliberate restore writes RESTORING and an automatic
     * rollback writes ROLLING_BACK; recovery treats both the same way.
     */
    private void rollback(Record record, boolean deliberateRestore) throws IOException {
        directory(record.root);
        // For a COMMITTED record, mod_info.json must hash to identityAfter; in other states it may
        // also still hold identityBefore, since a partial write can leave either.
        requireIdentity(record, "COMMITTED".equals(record.state));
        long largest = 0L;
        // Checks everything before writing any state: each backup matches before, and each target
        // holds either its before or after bytes.
        for (int i = 0; i < record.items.size(); i++) {
            Item item = record.items.get(i);
            requireHash(backup(record, i), item.before, "原文件备份损坏：" + item.path);
            largest = Math.max(largest, Files.size(backup(record, i)));
            requireUnchanged(record, item);
        }
        // Only one staged copy exists at a time, so the largest backup plus 1 MiB is enough; for
        // example, a 20 MiB backup needs 21 MiB.
        if (game.toFile().getUsableSpace() < largest + 1024L * 1024L) {
            throw new IOException("恢复空间不足，原文件备份已保留");
        }
        // The state is durable before any target changes, so an interrupted restore is resumed
        // rather than lost.
        record.state = deliberateRestore ? "RESTORING" : "ROLLING_BACK";
        write(record);
        faults.checkpoint("restore-prepared");
        for (int i = 0; i < record.items.size(); i++) {
            Item item = record.items.get(i);
            Path file = target(record.root, item.path);
            String present = requireUnchanged(record, item);
            // Targets that already hold the original bytes are skipped, which makes a repeated
            // rollback after an interruption continue where it stopped.
            if (!item.before.equals(present)) {
                Path staged = next(record, i);
                // A leftover .next from staging or from an earlier attempt is removed first,
                // because copySync refuses an existing target.
                if (exists(staged)) {
                    regular(staged);
                    Files.delete(staged);
                }
                copySync(backup(record, i), staged);
                requireHash(staged, item.before, "恢复临时文件校验失败：" + item.path);
                // The target is checked again right before the rename, so an external change made
                // during the copy is not overwritten.
                requireUnchanged(record, item);
                move(staged, file);
            }
            faults.checkpoint("restored-" + i);
        }
        // RESTORED is written only after every target and mod_info.json are verified. If cleanup
        // then fails, recover finds RESTORED and finishes the deletion.
        verifyOriginalTargets(record);
        record.state = "RESTORED";
        write(record);
        faults.checkpoint("restored");
        cleanup(record);
    }

    /**
     * Accepts only the before or after hash. The current hash is returned so rollback can tell
     * whether the target still needs replacing.
     */
    private String requireUnchanged(Record record, Item item) throws IOException {
        String present = hashFile(target(record.root, item.path));
        if (!present.equals(item.before) && !present.equals(item.after)) {
            throw new IOException("文件已被外部修改，未覆盖且保留备份：" + item.path);
        }
        return present;
    }

    private void verifyOriginalTargets(Record record) throws IOException {
        requireHash(target(record.root, "mod_info.json"), record.identityBefore,
                "Mod 身份或版本已改变，备份已保留");
        for (Item item : record.items) {
            requireHash(target(record.root, item.path), item.before, "原文件恢复校验失败：" + item.path);
        }
    }

    /**
     * Without allowConverted, both identityAfter and identityBefore are accepted; with it, only
     * identityAfter. For example, an original mod_info.json passes the pre-commit check but fails
     * after commit unless the plan left it unchanged.
     */
    private void requireIdentity(Record record, boolean allowConverted) throws IOException {
        String now = hashFile(target(record.root, "mod_info.json"));
        if (!now.equals(record.identityAfter) && (allowConverted || !now.equals(record.identityBefore))) {
            throw new IOException("Mod 元数据或版本已改变，请勿将旧备份恢复到另一版本");
        }
    }

    /**
     * Deletes a transaction directory. Nested layers must already be gone, and only manifest files
     * and i.original or i.next files for listed indexes are allowed. Any unknown entry aborts
     * before anything is deleted.
     */
    private void cleanup(Record record) throws IOException {
        directory(record.tx);
        Path layers = record.tx.resolve("layers");
        if (exists(layers)) {
            directory(layers);
            if (!empty(layers)) {
                throw new IOException("仍有后续转换备份，已保留原始文件");
            }
            Files.delete(layers);
        }
        Set<String> allowed = new HashSet<String>();
        allowed.add("manifest.properties");
        allowed.add("manifest.tmp");
        for (int i = 0; i < record.items.size(); i++) {
            allowed.add(i + ".original");
            allowed.add(i + ".next");
        }
        List<Path> children = new ArrayList<Path>();
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(record.tx)) {
            for (Path child : stream) {
                if (!allowed.contains(child.getFileName().toString())) {
                    throw new IOException("备份目录包含未知文件，已保留");
                }
                regular(child);
                children.add(child);
            }
        }
        // Data files are deleted before the manifests, so an interrupted cleanup still leaves a
        // record that the next recover or cleanup call can finish.
        for (Path child : children) {
            if (!child.getFileName().toString().equals("manifest.properties")
                    && !child.getFileName().toString().equals("manifest.tmp")) {
                Files.delete(child);
            }
        }
        Files.deleteIfExists(record.tx.resolve("manifest.tmp"));
        Files.deleteIfExists(record.tx.resolve("manifest.properties"));
        Files.delete(record.tx);
    }

    /**
     * The prepared flag reads manifest.tmp, which is the only manifest when the first write was
     * interrupted.
     */
    private Record read(Path tx, boolean prepared) throws IOException {
        directory(tx);
        Path file = tx.resolve(prepared ? "manifest.tmp" : "manifest.properties");
        regular(file);
        if (Files.size(file) > 512L * 1024L) {
            throw new IOException("转换记录过大");
        }
        Properties properties = new Properties();
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            properties.load(in);
        } catch (IllegalArgumentException e) {
            throw new IOException("转换记录损坏，已保留备份", e);
        }
        // The checksum is verified before any other field is interpreted, so every later check
        // reads content from an intact manifest.
        if (!digest(properties.getProperty("checksum")).equals(propertiesHash(properties))) {
            throw new IOException("转换记录校验失败，已保留全部备份");
        }
        if (!"1".equals(properties.getProperty("format"))) {
            throw new IOException("转换记录版本不支持");
        }
        String folder = relative(properties.getProperty("folder"));
        if (folder.indexOf('/') >= 0) {
            throw new IOException("转换记录 Mod 路径无效");
        }
        Path root = mods.resolve(folder);
        // Binds the manifest to its own directory, since the directory name must be the hash of
        // the recorded folder name within this instance's store.
        if (!transaction(root).equals(tx)) {
            throw new IOException("转换记录与备份目录不匹配");
        }
        String state = properties.getProperty("state", "");
        if (!state.matches("BUILDING|PREPARED|COMMITTED|RESTORING|ROLLING_BACK|RESTORED")) {
            throw new IOException("转换记录状态损坏");
        }
        Record record = new Record(tx, root, state);
        record.identityBefore = digest(properties.getProperty("identity.before"));
        record.identityAfter = digest(properties.getProperty("identity.after"));
        int count;
        try {
            count = Integer.parseInt(properties.getProperty("count", ""));
        } catch (NumberFormatException e) {
            throw new IOException("转换文件列表损坏", e);
        }
        // Zero items is rejected, because apply never writes a record before it has at least one
        // patch.
        if (count < 1 || count > MAX_PATCHES) {
            throw new IOException("转换文件列表数量无效");
        }
        Set<String> paths = new HashSet<String>();
        for (int i = 0; i < count; i++) {
            String rel = relative(properties.getProperty(i + ".path"));
            if (!paths.add(rel.toLowerCase(Locale.ROOT))) {
                throw new IOException("转换记录包含重复路径");
            }
            Item item = new Item(rel,
                    digest(properties.getProperty(i + ".before")),
                    digest(properties.getProperty(i + ".after")));
            // An item for mod_info.json must agree with the identity fields, which keeps the two
            // views of that file consistent.
            if ("mod_info.json".equals(rel)
                    && (!item.before.equals(record.identityBefore)
                    || !item.after.equals(record.identityAfter))) {
                throw new IOException("转换记录元数据校验不一致");
            }
            record.items.add(item);
        }
        return record;
    }

    /**
     * Writes the whole record to manifest.tmp, syncs it, then atomically renames it over
     * manifest.properties, so a reader sees either the previous or the new complete manifest.
     */
    private void write(Record record) throws IOException {
        Properties p = new Properties();
        p.setProperty("format", "1");
        // Only the folder name is stored; read resolves it against mods.
        p.setProperty("folder", record.root.getFileName().toString());
        p.setProperty("state", record.state);
        p.setProperty("identity.before", record.identityBefore);
        p.setProperty("identity.after", record.identityAfter);
        p.setProperty("count", Integer.toString(record.items.size()));
        for (int i = 0; i < record.items.size(); i++) {
            Item item = record.items.get(i);
            p.setProperty(i + ".path", item.path);
            p.setProperty(i + ".before", item.before);
            p.setProperty(i + ".after", item.after);
        }
        // The checksum covers every other key, computed the same way read recomputes it.
        p.setProperty("checksum", propertiesHash(p));
        Path temporary = record.tx.resolve("manifest.tmp");
        ancestors(temporary);
        // A leftover tmp file is overwritten only if it is a regular file.
        if (exists(temporary)) {
            regular(temporary);
        }
        try (FileOutputStream out = new FileOutputStream(temporary.toFile())) {
            p.store(out, "Ixnedex mobile reversible Mod conversion");
            out.getFD().sync();
        }
        move(temporary, record.tx.resolve("manifest.properties"));
    }

    /**
     * The selection must be an existing directory with a valid name directly inside mods; deeper
     * or outside paths are rejected.
     */
    private Path modRoot(File selected) throws IOException {
        roots();
        if (selected == null) {
            throw new IOException("未选择 Mod");
        }
        Path root = selected.toPath().toAbsolutePath().normalize();
        if (!mods.equals(root.getParent())) {
            throw new IOException("只能转换当前游戏 mods 中的直接子文件夹");
        }
        relative(root.getFileName().toString());
        directory(root);
        return root;
    }

    /**
     * Produces the 64-character lowercase hex of the folder name's UTF-8 bytes, matching the name
     * pattern recoverTransaction accepts; names differing only by case map to different
     * directories.
     */
    private Path transaction(Path root) {
        return store.resolve(hash(root.getFileName().toString()
                .getBytes(StandardCharsets.UTF_8)));
    }

    /**
     * game and mods must be real directories, while the store may not exist yet.
     */
    private void roots() throws IOException {
        directory(game);
        directory(mods);
        if (exists(store)) {
            directory(store);
        }
    }

    /**
     * Creates only the store itself; game and mods must already exist.
     */
    private void ensureStore() throws IOException {
        roots();
        if (!exists(store)) {
            Files.createDirectory(store);
        }
        directory(store);
    }

    /**
     * Resolves a validated relative path that must stay inside root and name an existing regular
     * file, so apply can only replace files that already exist.
     */
    private static Path target(Path root, String rel) throws IOException {
        Path file = root.resolve(relative(rel)).normalize();
        if (!file.startsWith(root)) {
            throw new IOException("转换文件路径越界");
        }
        regular(file);
        return file;
    }

    private static Path backup(Record record, int index) {
        return record.tx.resolve(index + ".original");
    }

    private static Path next(Record record, int index) {
        return record.tx.resolve(index + ".next");
    }

    /**
     * Rejects null, empty and over-1024-character values, a leading slash, backslashes, reserved
     * characters and control characters. Each segment must be non-empty, not . or .., and must not
     * end in a dot or space. split with -1 keeps trailing empty segments, so data/ and a//b fail
     * while data/x.json passes.
     */
    private static String relative(String value) throws IOException {
        if (value == null || value.isEmpty() || value.length() > 1024
                || value.startsWith("/") || value.indexOf('\\') >= 0
                || value.matches(".*[<>:\"|?*\\p{Cntrl}].*")) {
            throw new IOException("转换文件相对路径无效");
        }
        for (String part : value.split("/", -1)) {
            if (part.isEmpty() || part.equals(".") || part.equals("..")
                    || part.endsWith(".") || part.endsWith(" ")) {
                throw new IOException("转换文件路径包含不安全片段");
            }
        }
        return value;
    }

    private static boolean exists(Path path) {
        return Files.exists(path, NOFOLLOW);
    }

    private static boolean empty(Path directory) throws IOException {
        try (DirectoryStream<Path> stream = Files.newDirectoryStream(directory)) {
            return !stream.iterator().hasNext();
        }
    }

    /**
     * Walks from the path up to the filesystem root and checks every component that exists: it
     * rejects symbolic links, other special types, and any component whose real path changes when
     * links are followed. Missing components are skipped so paths about to be created can be
     * checked.
     */
    private static void ancestors(Path path) throws IOException {
        for (Path current = path; current != null; current = current.getParent()) {
            if (exists(current)) {
                BasicFileAttributes attributes = Files.readAttributes(current,
                        BasicFileAttributes.class, NOFOLLOW);
                if (attributes.isSymbolicLink() || attributes.isOther()
                        || !current.toRealPath().equals(
                        current.toRealPath(LinkOption.NOFOLLOW_LINKS))) {
                    throw new IOException("转换路径不允许符号链接、目录联接或重定向");
                }
            }
        }
    }

    private static void directory(Path path) throws IOException {
        ancestors(path);
        if (!Files.isDirectory(path, NOFOLLOW)) {
            throw new IOException("转换目录不存在：" + path.getFileName());
        }
    }

    private static void regular(Path path) throws IOException {
        ancestors(path);
        if (!Files.isRegularFile(path, NOFOLLOW)) {
            throw new IOException("转换文件不存在或不是普通文件：" + path.getFileName());
        }
    }

    /**
     * Replaces atomically; an existing target must be a regular file, so a directory or link is
     * never overwritten.
     */
    private static void move(Path source, Path target) throws IOException {
        regular(source);
        ancestors(target);
        if (exists(target)) {
            regular(target);
        }
        Files.move(source, target, StandardCopyOption.ATOMIC_MOVE,
                StandardCopyOption.REPLACE_EXISTING);
    }

    /**
     * Refuses an existing target, enforces MAX_FILE while streaming, and syncs before closing so
     * the copy is on disk before the manifest moves past it.
     */
    private static void copySync(Path source, Path target) throws IOException {
        regular(source);
        ancestors(target);
        if (exists(target)) {
            throw new IOException("转换临时文件已存在");
        }
        try (FileInputStream in = new FileInputStream(source.toFile());
             FileOutputStream out = new FileOutputStream(target.toFile())) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0L;
            int count;
            while ((count = in.read(buffer)) != -1) {
                copied += count;
                if (copied > MAX_FILE) {
                    throw new IOException("转换文件读取超限");
                }
                out.write(buffer, 0, count);
            }
            out.getFD().sync();
        }
    }

    /**
     * Same existence refusal and sync as copySync, for bytes already in memory.
     */
    private static void writeSync(Path target, byte[] bytes) throws IOException {
        ancestors(target);
        if (exists(target)) {
            throw new IOException("转换临时文件已存在");
        }
        try (FileOutputStream out = new FileOutputStream(target.toFile())) {
            out.write(bytes);
            out.getFD().sync();
        }
    }

    /**
     * Lowercases the value so it compares equal to hex output.
     */
    private static String digest(String value) throws IOException {
        if (value == null || !value.matches("[a-fA-F0-9]{64}")) {
            throw new IOException("转换记录 SHA-256 校验值无效");
        }
        return value.toLowerCase(Locale.ROOT);
    }

    /**
     * Streams the file in 64 KiB blocks and throws once more than MAX_FILE bytes have been read,
     * rather than hashing an oversized file.
     */
    private static String hashFile(Path file) throws IOException {
        regular(file);
        MessageDigest digest = sha();
        try (FileInputStream in = new FileInputStream(file.toFile())) {
            byte[] buffer = new byte[65536];
            long total = 0L;
            int count;
            while ((count = in.read(buffer)) != -1) {
                total += count;
                if (total > MAX_FILE) {
                    throw new IOException("转换文件读取超限");
                }
                digest.update(buffer, 0, count);
            }
        }
        return hex(digest.digest());
    }

    private static void requireHash(Path file, String expected, String message) throws IOException {
        if (!expected.equals(hashFile(file))) {
            throw new IOException(message);
        }
    }

    private static String hash(byte[] bytes) {
        return hex(sha().digest(bytes));
    }

    /**
     * Hashes every key except checksum in sorted order, with key and value each prefixed by their
     * length so boundaries are unambiguous; for example, count=2 contributes 5:count1:2.
     */
    private static String propertiesHash(Properties p) {
        StringBuilder builder = new StringBuilder();
        for (String key : new TreeSet<String>(p.stringPropertyNames())) {
            if ("checksum".equals(key)) {
                continue;
            }
            String value = p.getProperty(key);
            builder.append(key.length()).append(':').append(key)
                    .append(value.length()).append(':').append(value);
        }
        return hash(builder.toString().getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Every Java platform must provide SHA-256, so the AssertionError path is not expected in
     * practice.
     */
    private static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Masking with 0xff avoids sign extension, so each byte gives two lowercase digits and a
     * 32-byte digest gives 64 characters.
     */
    private static String hex(byte[] bytes) {
        StringBuilder builder = new StringBuilder(64);
        for (byte b : bytes) {
            builder.append(String.format(Locale.ROOT, "%02x", b & 0xff));
        }
        return builder.toString();
    }

    /**
     * One converted file: its relative path plus lowercase SHA-256 hex of its original and
     * replacement bytes.
     */
    private static final class Item {
        final String path;
        final String before;
        final String after;

        Item(String path, String before, String after) {
            this.path = path;
            this.before = before;
            this.after = after;
        }
    }

    /**
     * In-memory form of a manifest. The position of each item is the index in its .original and
     * .next file names, and state is the only field updated between writes.
     */
    private static final class Record {
        final Path tx;
        final Path root;
        final List<Item> items = new ArrayList<Item>();
        String state;
        String identityBefore;
        String identityAfter;

        Record(Path tx, Path root, String state) {
            this.tx = tx;
            this.root = root;
            this.state = state;
        }
    }
}
