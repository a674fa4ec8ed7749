/*
 * Imports every mod found in a ZIP in one batch, leaving each new one disabled. ModTransfer
 * extracts and checks the archive into a repository stage, and each mod's metadata is read and
 * validated. Mods that clash with each other by ID, folder name or nested roots are rejected, as
 * are those that collide with installed entries. The rest are installed one at a time and switched
 * off. Cleanly installed folders go to the batch's finish step, which decides the source ZIP's
 * fate, and the stage is discarded on both success and failure.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Imports every Mod found in a ZIP, each through {@link ModRepository#install}.
 * This class never converts; new entries are left disabled.
 */
public final class ModBatchTransfer {
    private ModBatchTransfer() {
    }

    public static final class Result {
        public final List<Item> items;
        public final int installed;
        public final int skipped;
        public final boolean sourceDeleted;
        public final String sourceMessage;
        public final String cleanupMessage;

        /**
         * Items whose install succeeded but whose disable failed still count as installed; skipped
         * is the remainder, e.g. 5 items with 3 installed gives skipped 2.
         */
        Result(List<Item> rawItems, ModTransfer.DeleteResult deletion, String cleanupMessage) {
            items = Collections.unmodifiableList(new ArrayList<>(rawItems));
            int count = 0;
            for (Item item : items) {
                if (item.installed) {
                    count++;
                }
            }
            installed = count;
            skipped = items.size() - count;
            sourceDeleted = deletion.deleted;
            sourceMessage = deletion.message;
            this.cleanupMessage = cleanupMessage;
        }

        /**
         * The cleanup line is appended only when cleanup failed, and each item follows as its own
         * block separated by a blank line.
         */
        public String describe() {
            StringBuilder text = new StringBuilder();
            text.append("批量导入完成：已安装 ").append(installed)
                    .append(" 个，未导入 ").append(skipped).append(" 个。\n")
                    .append(sourceMessage)
                    .append("\n本次未执行兼容转换；新导入项默认不启用，可检查后手动启用。");
            if (!cleanupMessage.isEmpty()) {
                text.append('\n').append(cleanupMessage);
            }
            for (Item item : items) {
                text.append("\n\n").append(item.installed ? "已安装 · " : "未导入 · ")
                        .append(item.name).append("\n").append(item.path)
                        .append("：").append(item.reason);
            }
            return text.toString();
        }
    }

    public static final class Item {
        public final String path;
        public final String name;
        public final boolean installed;
        public final String reason;

        Item(String path, String name, boolean installed, String reason) {
            this.path = path;
            this.name = name;
            this.installed = installed;
            this.reason = reason;
        }
    }

    /**
     * A non-null problem means the candidate is reported and never installed; valid is set only
     * after metadata passes validation, so id is non-null exactly when valid is true.
     */
    private static final class Candidate {
        final ModTransfer.ZipMod root;
        boolean valid;
        String id;
        String displayName;
        String problem;

        Candidate(ModTransfer.ZipMod root) {
            this.root = root;
        }

        String path() {
            // An empty archiveRoot means the mod sits at the top of the ZIP.
            return root.archiveRoot.isEmpty() ? "ZIP 根目录" : root.archiveRoot;
        }

        String name() {
            // Falls back to the suggested folder name when the metadata name was never read.
            return displayName == null ? root.suggestedFolderName : displayName;
        }
    }

    public interface Progress {
        void update(String message);
    }

    public static Result importZip(ModTransfer.Source source, ModRepository repository, long limitBytes)
            throws IOException {
        // Same import with a progress callback that ignores every message.
        return importZip(source, repository, limitBytes, message -> {
        });
    }

    public static Result importZip(ModTransfer.Source source, ModRepository repository, long limitBytes,
                                   Progress progress)
            throws IOException {
        // The stage is created before the try, so the failure path below only discards a stage
        // that exists.
        File stage = repository.createStage();
        List<Item> items = new ArrayList<>();
        ModTransfer.DeleteResult deletion;
        try {
            progress.update("正在解压并校验 ZIP，查找 Mod…");
            ModTransfer.BatchPrepared prepared = ModTransfer.prepareZipBatch(source, stage, limitBytes);
            // Throwing here reaches the catch below, which removes the stage before rethrowing.
            if (prepared.mods.isEmpty()) {
                throw new IOException("ZIP 中找不到 mod_info.json；源 ZIP 已保留。");
            }
            List<Candidate> candidates = new ArrayList<>();
            for (ModTransfer.ZipMod mod : prepared.mods) {
                Candidate candidate = new Candidate(mod);
                try {
                    ModMetadata metadata = ModMetadata.read(new File(mod.modRoot, "mod_info.json"));
                    // The name is stored before validation so an invalid mod can still be listed
                    // under its own name.
                    candidate.displayName = bounded(metadata.name);
                    metadata.validateGameReadable();
                    candidate.id = metadata.id;
                    candidate.valid = true;
                } catch (IOException | RuntimeException e) {
                    candidate.problem = "Mod 信息无效：" + error(e);
                }
                candidates.add(candidate);
            }
            // Every pair of valid candidates is compared, and both members of a clashing pair get
            // the problem, so neither installs. Checks run in order ID, folder key, nesting, and a
            // later pair may overwrite an earlier reason. Example: roots "a" and "a/b" nest, and a
            // root of "" nests with all others.
            for (int left = 0; left < candidates.size(); left++) {
                for (int right = left + 1; right < candidates.size(); right++) {
                    Candidate a = candidates.get(left);
                    Candidate b = candidates.get(right);
                    if (!a.valid || !b.valid) {
                        continue;
                    }
                    if (a.id.equals(b.id)) {
                        a.problem = b.problem = "ZIP 中多个 Mod 使用相同 ID，请拆开后选择需要的版本。";
                    } else if (key(a.root.suggestedFolderName).equals(key(b.root.suggestedFolderName))) {
                        a.problem = b.problem = "ZIP 中多个 Mod 的目标文件夹同名，请分别导入。";
                    } else if (contains(a.root.archiveRoot, b.root.archiveRoot)
                            || contains(b.root.archiveRoot, a.root.archiveRoot)) {
                        a.problem = b.problem = "Mod 根目录互相嵌套，无法安全确定安装边界，请分别选择文件夹。";
                    }
                }
            }
            // The listing is taken once; clashes among this ZIP's own mods were already settled
            // above, so it need not be refreshed between installs.
            List<ModRepository.Entry> current = repository.list();
            Map<ModTransfer.ZipMod, File> folders = new LinkedHashMap<>();
            boolean hadProblem = false;
            int done = 0;
            for (Candidate candidate : candidates) {
                if (candidate.problem == null) {
                    for (ModRepository.Entry entry : current) {
                        // Folder names compare by normalized lower-case key, so "Foo" and "foo"
                        // collide, while IDs below compare exactly; entries without metadata are
                        // checked by folder only.
                        if (key(entry.folderName).equals(key(candidate.root.suggestedFolderName))) {
                            candidate.problem = "目标文件夹已存在，已跳过，原文件未覆盖。";
                            break;
                        }
                        if (entry.metadata != null && entry.metadata.id.equals(candidate.id)) {
                            candidate.problem = "相同 Mod ID 已安装，已跳过，原版本未覆盖。";
                            break;
                        }
                    }
                }
                // The counter advances for skipped candidates too, so the progress total always
                // matches the candidate count.
                done++;
                progress.update("正在处理 " + done + " / " + candidates.size() + "：" + candidate.name());
                if (candidate.problem != null) {
                    hadProblem = true;
                    items.add(new Item(candidate.path(), candidate.name(), false, candidate.problem));
                    continue;
                }
                try {
                    ModTransfer.Prepared part = prepared.prepare(candidate.root);
                    ModRepository.Entry installed = repository.install(part.modRoot, part.suggestedFolderName);
                    try {
                        // Install may carry over an enabled state, so it is cleared to keep every
                        // import disabled.
                        if (installed.enabled) {
                            repository.setEnabled(installed.folderName, false);
                        }
                    } catch (IOException | RuntimeException disableError) {
                        // The files are in place, but the folder is not handed to finish().
                        hadProblem = true;
                        // Reported as installed because the files exist, but kept out of folders
                        // so finish does not treat it as a clean install.
                        items.add(new Item(candidate.path(), candidate.name(), true,
                                "文件已安装，但未能清除原启用状态，请检查："
                                        + error(disableError)));
                        continue;
                    }
                    // Only mods that installed and ended disabled reach finish.
                    folders.put(candidate.root, installed.folder);
                    items.add(new Item(candidate.path(), candidate.name(), true,
                            "已安装，未启用。"));
                } catch (IOException | RuntimeException e) {
                    hadProblem = true;
                    items.add(new Item(candidate.path(), candidate.name(), false,
                            "安装未完成：" + error(e)));
                }
            }
            progress.update("正在复核安装内容和源 ZIP…");
            // A null message signals a fully clean batch; any problem supplies the text explaining
            // why the source ZIP is kept.
            deletion = prepared.finish(
                    folders,
                    hadProblem ? "存在无效、冲突或未完成的项目，源 ZIP 已保留；详见逐项结果。" : null);
        } catch (Throwable e) {
            try {
                repository.discardStage(stage);
            } catch (IOException ignored) {
            }
            throw e;
        }
        String cleanupMessage;
        // A cleanup failure after a finished import does not fail the result and only adds a note.
        try {
            repository.discardStage(stage);
            cleanupMessage = "";
        } catch (IOException e) {
            cleanupMessage = "临时文件清理未完成，将在下次打开管理器时重试。";
        }
        return new Result(items, deletion, cleanupMessage);
    }

    private static boolean contains(String parent, String child) {
        // The "/" suffix keeps "ab" from counting as a parent of "abc/x"; an empty parent, the ZIP
        // root, contains every path.
        return parent.isEmpty() || child.startsWith(parent + "/");
    }

    private static String key(String name) {
        // NFC plus root-locale lower-casing makes differently composed or cased names compare
        // equal.
        return Normalizer.normalize(name, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    private static String error(Throwable error) {
        String message = error.getMessage();
        // Null or blank exception messages become a generic storage hint; others are shortened.
        return message == null || message.trim().isEmpty() ? "文件不可用，请重新选择或检查存储空间。" : bounded(message);
    }

    private static String bounded(String message) {
        // A 300-character message becomes its first 240 characters plus an ellipsis.
        return message.length() > 240 ? message.substring(0, 240) + "…" : message;
    }
}
