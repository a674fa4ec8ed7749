/*
 * Brings the set of enabled Mods into a consistent state: recoverEnabled restores and checks the
 * Mods already enabled, disableAll empties the enabled list, and enableAll tries to enable every
 * installed Mod. enableAll first recovers earlier conversions and re-lists the repository. It then
 * marks unreadable or duplicate-ID folders as failed and walks the Mods in dependency order,
 * converting, scanning and re-validating each one through the repository. Each failure is stored
 * on the Mod's Node and spread to its dependents by pruneUnavailable, so only Mods whose
 * prerequisites also passed reach replaceEnabledFolders.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Enables or disables all installed Mods in bulk, converting them where needed; Mods that fail their checks stay disabled. */
public final class ModBulkActivation {
    public interface Progress { void update(String message); } // Receives bounded progress messages.
    /**
     * Shared by enableAll and convertAndCheck for recovering and applying patches; recoverEnabled
     * builds its own instance because it is static.
     */
    private final ModConversion conversion;
    public ModBulkActivation(File gameDir) { conversion = new ModConversion(gameDir); }

    /** Restores conversion backups of the enabled Mods and verifies that each one can still be read by the game. */
    public static void recoverEnabled(ModRepository repository, File gameDir) throws IOException {
        // The LinkedHashSet drops repeated IDs while keeping list order, so checks and error
        // messages follow the enabled list.
        Set<String> enabled = new LinkedHashSet<>(repository.enabledIds()); if (enabled.isEmpty()) return;
        Map<String, ModRepository.Entry> installed = new LinkedHashMap<>(); Set<String> duplicates = new HashSet<>();
        List<ModRepository.Entry> entries = repository.list();
        // Folders without readable metadata are skipped; an ID seen in two folders is recorded as
        // a duplicate, and the map keeps the later entry.
        for (ModRepository.Entry e : entries) if (e.metadata != null && installed.put(e.metadata.id, e) != null) duplicates.add(e.metadata.id);
        ModConversion repair = new ModConversion(gameDir); List<String> repairFailures = new ArrayList<>();
        // When an enabled ID is not found, recover unreadable folders that have a backup and scan the repository again.
        if (!installed.keySet().containsAll(enabled)) {
            for (ModRepository.Entry e : entries) if (e.metadata == null && repair.hasBackup(e.folder)) {
                // An interruption is rethrown at once, while other errors are kept, at most four,
                // and shown only if an enabled ID still cannot be located.
                try { repair.recover(e.folder); } catch (InterruptedIOException x) { throw x; }
                catch (IOException x) { if (repairFailures.size() < 4) repairFailures.add(bounded(e.folderName) + "：" + error(x)); }
            }
            // Both collections are rebuilt from a fresh listing because recovery may have made
            // metadata readable again.
            installed.clear(); duplicates.clear();
            for (ModRepository.Entry e : repository.list()) if (e.metadata != null && installed.put(e.metadata.id, e) != null) duplicates.add(e.metadata.id);
        }
        // A missing or duplicated ID stops the whole recovery at the first such ID instead of
        // choosing one of the folders.
        for (String id : enabled) { ModRepository.Entry e = installed.get(id); if (e == null || duplicates.contains(id)) throw new IOException("已启用的 Mod 无法唯一定位：" + bounded(id) + "。请在 Mod 管理器重新检查启用清单。" + (repairFailures.isEmpty() ? "" : "\n" + String.join("\n", repairFailures)));
            // Every enabled Mod is recovered, then mod_info.json is read back and must carry the
            // same ID and be game-readable; any failure is reported under the Mod's listed name.
            try { repair.recover(e.folder); ModMetadata repaired = ModMetadata.read(new File(e.folder, "mod_info.json")); if (!repaired.id.equals(id)) throw new IOException("恢复后的 Mod ID 与启用清单不匹配"); repaired.validateGameReadable(); }
            catch (IOException x) { throw new IOException("已启用 Mod 的恢复或校验失败：" + bounded(e.metadata.name) + "\n" + error(x), x); }
        }
    }

    /**
     * Distinct enabled IDs are counted before clearing so the summary can report how many entries
     * were removed; Mod folders and backups are not touched.
     */
    public Result disableAll(ModRepository repository) throws IOException { interrupted(); int count = new LinkedHashSet<>(repository.enabledIds()).size(); repository.replaceEnabledFolders(Collections.emptyList()); return new Result(Collections.emptyList(), true, count); }

    /** Converts and checks every installed Mod in dependency order and enables those that pass; failures remain disabled with a bounded reason. */
    public Result enableAll(ModRepository repository, Progress progress) throws IOException {
        // A null callback becomes a no-op so later progress calls need no check.
        if (progress == null) progress = message -> { };
        // Kept to report IDs that were enabled before but match no readable Mod after this run.
        List<String> previous = repository.enabledIds();
        List<Node> mods = new ArrayList<>(); Map<String, Node> byId = new LinkedHashMap<>(); Map<String, String> versions = new LinkedHashMap<>(); Set<String> duplicates = new HashSet<>();
        // Recover every installed Mod, including ones that are not in the prior enabled list.
        List<ModRepository.Entry> initial = repository.list();
        for (ModRepository.Entry e : initial) {
            interrupted();
            Node n = new Node(e); mods.add(n);
            // A recovery failure is stored on the Node but the Mod stays in the list, so it
            // appears in the result and can block its dependents.
            try { conversion.recover(e.folder); } catch (InterruptedIOException x) { throw x; } catch (IOException | RuntimeException x) { n.failure = "转换恢复失败：" + error(x); }
        }
        // The second listing is keyed by folder name, since recovery may change a Mod's metadata
        // but not its folder.
        Map<String, ModRepository.Entry> current = new LinkedHashMap<>(); for (ModRepository.Entry e : repository.list()) current.put(e.folderName, e);
        for (Node n : mods) {
            ModRepository.Entry e = current.get(n.entry.folderName);
            if (e == null) { n.failure = "Mod 文件夹已被移除。"; }
            else {
                // From here on a Node without a failure always has metadata, which id(),
                // availableIds and pruneUnavailable rely on.
                n.entry = e;
                if (e.metadata == null) n.failure = "Mod 信息无法解析：" + bounded(e.error == null ? "缺少 mod_info.json" : e.error);
                else { if (byId.put(n.id(), n) != null) duplicates.add(n.id()); versions.put(n.id(), e.metadata.version); }
            }
        }
        // Every folder sharing an ID fails, not just one, since byId can point at only one of
        // them.
        for (Node n : mods) if (n.entry.metadata != null && duplicates.contains(n.id())) n.failure = "多个文件夹使用相同 Mod ID：" + n.id() + "。请保留需要的版本后重试。";
        // Pruning before ordering lets dependencyOrder place failed Mods at once.
        pruneUnavailable(mods, byId); List<Node> ordered = dependencyOrder(mods, byId); int done = 0;
        for (Node n : ordered) {
            // The counter also advances for skipped Mods, so it always ends at ordered.size().
            interrupted(); progress.update("正在处理 " + (++done) + " / " + ordered.size() + "：" + n.name());
            if (n.failure != null) continue;
            // availableIds is recomputed per Mod because earlier steps may have failed Mods; the
            // repository re-read must match the checked metadata before the Node takes the new
            // entry.
            try { convertAndCheck(n, versions, availableIds(mods)); ModRepository.Entry reread = repository.validateForEnable(n.entry.folderName); if (!sameIdentity(n.entry.metadata, reread.metadata)) throw new IOException("检查期间 Mod 身份或前置信息发生变化，请重试。"); n.entry = reread; }
            catch (InterruptedIOException x) { throw x; } catch (IOException | RuntimeException x) { n.failure = error(x); }
            // Mods whose prerequisites failed are marked failed with an explanation.
            pruneUnavailable(mods, byId);
        }
        // Re-read each remaining Mod so the saved list never enables a folder that changed during processing.
        for (Node n : mods) if (n.failure == null) {
            try { ModRepository.Entry reread = repository.validateForEnable(n.entry.folderName); if (!sameIdentity(n.entry.metadata, reread.metadata)) throw new IOException("Mod 身份或前置信息已变化，请重试。"); }
            catch (InterruptedIOException x) { throw x; } catch (IOException | RuntimeException x) { n.failure = "启用前校验失败：" + error(x); }
        }
        pruneUnavailable(mods, byId);
        // The saved list follows dependency order, so prerequisites come before their dependents
        // except inside cycles.
        List<String> enabled = new ArrayList<>(); for (Node n : ordered) if (n.failure == null) enabled.add(n.entry.folderName);
        interrupted(); progress.update("正在保存可用 Mod 与前置的启用清单…");
        // A failed replacement may still have been partly written, so the message asks the player to refresh and check.
        interrupted();
        try { repository.replaceEnabledFolders(enabled); }
        catch (IOException x) { throw new IOException("启用清单写入未完成，请刷新核对；已完成的转换及备份保留。\n" + error(x), x); }
        List<Item> items = new ArrayList<>(); for (Node n : mods) items.add(new Item(n));
        // An enabled ID with no readable Mod in this run gets its own failed Item; it is not in
        // enabled, so saving dropped it from the list.
        for (String id : new LinkedHashSet<>(previous)) if (!byId.containsKey(id)) items.add(new Item(id));
        return new Result(items, false, 0);
    }

    /** Scans the Mod, applies any required patches and scans again; the final scan must leave no patches pending. */
    private void convertAndCheck(Node node, Map<String, String> versions, Set<String> ids) throws IOException {
        // The first scan must pass before any patching, so Mods with blockers are never converted.
        ModCompatibility.Report report = ModCompatibility.scan(node.entry.folder, versions, ids); requireUsable(report);
        boolean candidate = GraphicsLibCompatibility.isCandidate(node.entry.metadata);
        // Graphics-library patches are merged with the scan's patches; an empty list means the Mod
        // is used as is and converted stays false.
        List<ModCompatibility.Patch> patches = GraphicsLibCompatibility.combinedPatches(node.entry.folder, report.patches);
        if (!patches.isEmpty()) {
            try { if (candidate) conversion.applyAdditional(node.entry.folder, patches); else conversion.apply(node.entry.folder, patches); } catch (InterruptedIOException x) { throw x; } catch (IOException x) { throw new IOException("转换失败：" + error(x), x); }
            // converted is set before the rescan, so a Mod that is patched but then fails still
            // reports as converted.
            node.converted = true; report = ModCompatibility.scan(node.entry.folder, versions, ids); requireUsable(report);
            // A non-empty patch list after conversion counts as a failure rather than triggering
            // another round of patching.
            if (!GraphicsLibCompatibility.combinedPatches(node.entry.folder, report.patches).isEmpty()) throw new IOException("转换后仍有未完成的修正；原文件备份保留，请打开兼容详情处理。");
        }
        List<String> notices = new ArrayList<>(); if (candidate) notices.add(ModGraphicsProfile.description());
        if (report.incomplete) notices.add("部分静态检查未完成，请打开兼容详情查看；未将此情况当作确定不兼容。");
        // Notices are capped at three in total: a graphics candidate with incomplete static checks
        // already uses two, leaving room for one warning.
        for (ModCompatibility.Issue issue : report.issues) if ("WARNING".equals(issue.severity) && notices.size() < 3) notices.add(bounded(issue.reason));
        node.warning = !notices.isEmpty(); node.notice = String.join("\n", notices);
    }

    /**
     * A capped conversion plan fails outright; otherwise up to four blocker reasons, each with its
     * path when present, are joined into one exception.
     */
    private static void requireUsable(ModCompatibility.Report report) throws IOException {
        if (report.conversionIncomplete) throw new IOException("转换计划达到容量上限，仍有修正未生成；未启用，请打开兼容详情处理。");
        List<String> blockers = new ArrayList<>();
        for (ModCompatibility.Issue issue : report.issues) if ("BLOCKER".equals(issue.severity) && blockers.size() < 4) blockers.add(bounded(issue.reason) + (issue.path.isEmpty() ? "" : "（" + bounded(issue.path) + "）"));
        if (!blockers.isEmpty()) throw new IOException("兼容检查未通过：\n" + String.join("\n", blockers));
    }

    /**
     * Only IDs of Mods that have not failed are offered to the scan as installed.
     */
    private static Set<String> availableIds(List<Node> mods) { Set<String> ids = new LinkedHashSet<>(); for (Node n : mods) if (n.failure == null) ids.add(n.id()); return ids; }

    /** Marks Mods with missing or failed prerequisites as failed, repeating until their transitive dependents are marked too. */
    private static void pruneUnavailable(List<Node> mods, Map<String, Node> byId) {
        // Full passes repeat because failing one Mod may fail another earlier in the list: with
        // list [C, B] where C needs B and B needs absent A, pass one fails B, pass two fails C,
        // pass three changes nothing.
        boolean changed; do { changed = false;
            for (Node n : mods) { if (n.failure != null) continue;
                // Only the first missing or failed prerequisite is recorded, and the parent's own
                // reason is appended so the chain can be followed.
                for (ModMetadata.Dependency dependency : n.entry.metadata.dependencies) { Node parent = byId.get(dependency.id); if (parent == null || parent.failure != null) {
                    n.failure = parent == null ? "缺少前置：" + bounded(dependency.name) + "（" + dependency.id + "），请先导入。" : "前置无法启用：" + parent.name() + "（" + dependency.id + "）。\n" + bounded(parent.failure); changed = true; break; } } }
        } while (changed);
    }

    /** Produces a deterministic dependency order from the pruned set. */
    private static List<Node> dependencyOrder(List<Node> mods, Map<String, Node> byId) {
        // Each pass places every Mod whose available prerequisites are already placed: for list
        // [A, B] where A needs B, pass one places B and pass two places A.
        List<Node> ordered = new ArrayList<>(); Set<Node> done = new HashSet<>(); boolean changed;
        do { changed = false;
            // Failed Mods need no order and are placed as soon as they are reached.
            for (Node n : mods) { if (done.contains(n)) continue; boolean ready = n.failure != null;
                // Missing or failed prerequisites are ignored here because pruneUnavailable has
                // already failed their dependents.
                if (!ready) { ready = true; for (ModMetadata.Dependency d : n.entry.metadata.dependencies) { Node parent = byId.get(d.id); if (parent != null && parent.failure == null && !done.contains(parent)) { ready = false; break; } } }
                if (ready) { done.add(n); ordered.add(n); changed = true; }
            }
        } while (changed);
        // Mods left in a dependency cycle are appended in their original order.
        for (Node n : mods) if (done.add(n)) ordered.add(n);
        return ordered;
    }

    /**
     * Compares ID, version, and each dependency's ID and version in order; dependency names are
     * not compared, and a null re-read never matches.
     */
    private static boolean sameIdentity(ModMetadata a, ModMetadata b) {
        if (b == null || !a.id.equals(b.id) || !a.version.equals(b.version) || a.dependencies.size() != b.dependencies.size()) return false;
        for (int i = 0; i < a.dependencies.size(); i++) { ModMetadata.Dependency x = a.dependencies.get(i), y = b.dependencies.get(i); if (!x.id.equals(y.id) || !x.version.equals(y.version)) return false; }
        return true;
    }

    /**
     * isInterrupted leaves the flag set, so every later check throws again and callers can still
     * see the interruption.
     */
    private static void interrupted() throws InterruptedIOException { if (Thread.currentThread().isInterrupted()) throw new InterruptedIOException("批量操作已中断；未提交新的启用清单，已完成的转换备份保留。"); }
    /**
     * A missing or blank message is replaced with a generic hint, and every message is bounded.
     */
    private static String error(Throwable x) { String m = x.getMessage(); return bounded(m == null || m.trim().isEmpty() ? "操作未完成，请检查 Mod 文件和存储空间。" : m); }
    /**
     * Strings longer than 480 characters are cut to 480 plus an ellipsis, so a 500-character
     * reason becomes 481 characters.
     */
    private static String bounded(String value) { return value.length() > 480 ? value.substring(0, 480) + "…" : value; }

    public static final class Result { public final List<Item> items; private final boolean disabling; public final int disabled, enabled, converted, failed, warnings;
        /**
         * Counts are taken once from items: every Item not enabled counts as failed, including
         * stale IDs, and converted also counts Mods that failed after patching. For disableAll the
         * list is empty, so only disabled is non-zero.
         */
        Result(List<Item> items, boolean disabling, int disabled) { this.items = Collections.unmodifiableList(new ArrayList<>(items)); this.disabling = disabling; this.disabled = disabled; int e=0,c=0,f=0,w=0; for (Item i:items){ if (i.enabled) e++; else f++; if (i.converted) c++; if (i.warning) w++; } enabled=e; converted=c; failed=f; warnings=w; }
        public boolean hasFailures() { return failed != 0; }
        public String summary() { if (disabling) return "已全部禁用：清除 " + disabled + " 个启用项，Mod 文件与转换备份保留。"; return "已启用 " + enabled + " 个 Mod；已转换 " + converted + " 个；未启用 " + failed + " 个。" + (warnings == 0 ? "" : "其中 " + warnings + " 个有兼容提示，可在详情中查看。"); }
        /**
         * For disableAll only the summary is returned, since there are no items to list.
         */
        public String describe() { StringBuilder s = new StringBuilder(summary()); if (disabling) return s.toString();
            s.append("\n已自动启用可用的已安装前置；缺失前置需要另行导入。转换原文件有备份。\n仅保存通过本次处理的可用组合；失败项及依赖它们的 Mod 不会保持启用。");
            // Failed items come first, with their folder when known, then enabled items carrying
            // notices; reason holds the failure or the notice respectively.
            for (Item i : items) if (!i.enabled) s.append("\n\n未启用 · ").append(i.name).append(i.folder.isEmpty() ? "" : "\n文件夹：" + i.folder).append("\n").append(i.reason);
            for (Item i : items) if (i.warning) s.append("\n\n已启用，需留意 · ").append(i.name).append("\n").append(i.reason);
            if (warnings != 0) s.append("\n\n提示项未被当作确定不兼容；请在游玩中确认实际效果。");
            return s.toString(); }
    }
    /**
     * warning is set only for enabled Mods, so a failed Mod never appears among warnings; the
     * second constructor describes a stale enabled ID with no folder.
     */
    public static final class Item { public final String folder, name, reason; public final boolean enabled, converted, warning; Item(Node n) { folder = n.entry.folderName; name = n.name(); enabled = n.failure == null; converted = n.converted; warning = enabled && n.warning; reason = enabled ? n.notice : n.failure; } Item(String id) { folder = ""; name = bounded(id); enabled = false; converted = warning = false; reason = "原启用清单中的 ID 没有对应的可识别 Mod，已移出清单。"; } }
    /**
     * Mutable per-Mod state carried through enableAll's passes; failure stays null while the Mod
     * is usable, and id() needs metadata, so it is called only where metadata is present.
     */
    private static final class Node { ModRepository.Entry entry; boolean converted; boolean warning; String notice = "", failure; Node(ModRepository.Entry e) { entry = e; } String id() { return entry.metadata.id; } String name() { return bounded(entry.metadata == null ? entry.folderName : entry.metadata.name); } }
}
