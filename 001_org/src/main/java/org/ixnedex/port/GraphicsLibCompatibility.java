/*
 * Decides whether the mod whose metadata id is "shaderLib" may be enabled, and prepares it first.
 * prepareSingle recovers the mod folder through ModConversion and finds the entry again in a fresh
 * repository listing. It scans compatibility against every installed id and version, applies the
 * ordinary patches together with those from ModGraphicsProfile, then scans again and requires that
 * nothing is left to patch before the repository validates the enable. prepareEnabled finds the
 * single enabled candidate and runs the same path, and every refusal surfaces as an IOException
 * carrying a user-facing message.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class GraphicsLibCompatibility {
    private GraphicsLibCompatibility() {}

    public static boolean isCandidate(ModMetadata metadata) {
        return metadata != null && "shaderLib".equals(metadata.id);
    }

    public static List<ModCompatibility.Patch> combinedPatches(File folder, List<ModCompatibility.Patch> ordinary)
            throws IOException {
        // Identity is read again from mod_info.json rather than taken from the caller, so a folder
        // that no longer reports the candidate id gets only a copy of the ordinary patches.
        if (!isCandidate(ModMetadata.read(new File(folder, "mod_info.json")))) return new ArrayList<>(ordinary);
        return ModGraphicsProfile.combine(folder, ordinary);
    }

    public static boolean prepareSingle(ModRepository repository, File mods, ModRepository.Entry entry)
            throws IOException {
        if (!isCandidate(entry.metadata)) return false;
        ModConversion convert = new ModConversion(mods);
        convert.recover(entry.folder);
        // Looked up by folder name in a listing taken after recovery, so the metadata reflects the
        // recovered folder; if several entries share the name, the last one wins.
        ModRepository.Entry current = null;
        for (ModRepository.Entry candidate : repository.list()) {
            if (candidate.folderName.equals(entry.folderName)) current = candidate;
        }
        if (current == null) throw new IOException("GraphicsLib 文件夹已移除，请重新检查");
        if (!isCandidate(current.metadata)) throw new IOException("GraphicsLib 身份已变化，请重新检查");
        Map<String, String> installed = new LinkedHashMap<>();
        Set<String> enabled = new LinkedHashSet<>();
        // Counts every installed entry with the candidate id, enabled or not; anything other than
        // exactly one aborts.
        int candidateCount = 0;
        for (ModRepository.Entry installedEntry : repository.list()) {
            if (installedEntry.metadata == null) continue;
            installed.put(installedEntry.metadata.id, installedEntry.metadata.version);
            if (installedEntry.enabled) enabled.add(installedEntry.metadata.id);
            if (isCandidate(installedEntry.metadata)) candidateCount++;
        }
        if (candidateCount != 1) throw new IOException("存在多个 GraphicsLib，请仅保留需要启用的版本");
        // Lets the scan treat the candidate as enabled whether or not it currently is.
        enabled.add("shaderLib");
        ModCompatibility.Report report = ModCompatibility.scan(current.folder, installed, enabled);
        requireUsable(report);
        List<ModCompatibility.Patch> patches = combinedPatches(current.folder, report.patches);
        // True whenever a non-empty patch list was handed to applyAdditional, not only when bytes
        // actually differed.
        boolean changed = false;
        if (!patches.isEmpty()) {
            convert.applyAdditional(current.folder, patches);
            changed = true;
        }
        // The second scan runs on the patched folder, and a non-empty combined patch list
        // afterwards means enabling is refused.
        ModCompatibility.Report after = ModCompatibility.scan(current.folder, installed, enabled);
        requireUsable(after);
        if (!combinedPatches(current.folder, after.patches).isEmpty()) {
            throw new IOException("GraphicsLib 仍有未完成的兼容处理，未允许启用；原文件备份保留");
        }
        repository.validateForEnable(current.folderName);
        return changed;
    }

    public static boolean prepareEnabled(ModRepository repository, File mods) throws IOException {
        ModRepository.Entry found = null;
        for (ModRepository.Entry entry : repository.list()) {
            if (!entry.enabled || !isCandidate(entry.metadata)) continue;
            if (found != null) throw new IOException("已启用的 GraphicsLib 无法唯一定位");
            found = entry;
        }
        if (found == null) return false;
        // The boolean from prepareSingle is dropped, so true here only means that an enabled
        // candidate was found and prepared.
        prepareSingle(repository, mods, found);
        return true;
    }

    /**
     * An incomplete conversion plan is rejected first, then the first issue with severity BLOCKER;
     * issues of any other severity pass.
     */
    private static void requireUsable(ModCompatibility.Report report) throws IOException {
        if (report.conversionIncomplete) throw new IOException("GraphicsLib 转换计划不完整，请打开兼容详情处理");
        for (ModCompatibility.Issue issue : report.issues) {
            if ("BLOCKER".equals(issue.severity)) {
                throw new IOException("GraphicsLib 兼容检查失败：" + issue.reason);
            }
        }
    }
}
