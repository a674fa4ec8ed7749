/*
 * Imports a mod from a folder or ZIP source into an empty staging directory, hashing every byte
 * with SHA-256 as it is copied (and with CRC32 for ZIP entries), then rereading both the staged
 * copy and the source to confirm they still match. Folder imports walk the source tree through
 * Walk.copy. ZIP imports copy the archive to source.zip, extract each entry under name and
 * collision checks, and treat each directory holding mod_info.json as a mod root. The resulting
 * Prepared or BatchPrepared keeps the source and staged manifests. Once the caller names an
 * install target, deleteSelectedSource or finish rechecks the target and the source and deletes
 * the source only if every check passes. The first outcome is cached and returned again on later
 * calls.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

/**
 * 将 Mod 文件夹或 ZIP 复制到暂存目录，边写入边计算 SHA-256（ZIP 另校验 CRC），并重读校验；
 * 仅在安装副本与源文件都通过校验后才删除所选源文件。
 */
public final class ModTransfer {
  /**
   * Per-file cap of 16 GiB. checkedStat applies it to the reported size and transfer applies it to
   * the bytes actually read.
   */
  public static final long MAX_FILE_BYTES = 16L * 1024 * 1024 * 1024;
  /**
   * Free space that Budget.reserve always leaves on the staging volume, checked again on every
   * reservation.
   */
  public static final long SPACE_RESERVE_BYTES = 64L * 1024 * 1024;
  /**
   * Shared limit for directory listings, records in one walk, ZIP entries and distinct archive
   * paths including implied ancestor folders.
   */
  public static final int MAX_ENTRIES = 100_000;
  /**
   * Walk allows depths 0 through 64 below the root, and zipPath rejects entry paths with more than
   * 64 segments.
   */
  public static final int MAX_DEPTH = 64;
  /**
   * A folder import needs this name as a direct regular-file child; in a ZIP, every entry with
   * this last segment marks its parent path as a mod root.
   */
  private static final String INFO = "mod_info.json";

  private ModTransfer() {
  }

  /**
   * Provider-neutral view of a file or folder. stat must give a non-empty stable id, list must not
   * return null or null children (safeList), open must not return null (nonNull), and delete
   * reports true only when the item was removed.
   */
  public interface Source {
    Stat stat() throws IOException;

    List<? extends Source> list() throws IOException;

    InputStream open() throws IOException;

    boolean delete() throws IOException;
  }

  /**
   * Snapshot of one item's metadata. A size of -1 means unknown and is accepted by checkedStat,
   * and LocalSource uses it for directories. requireSame compares every field except
   * deleteSupported.
   */
  public static final class Stat {
    public final String id, name;
    public final boolean directory, virtual, deleteSupported;
    public final long size, lastModified;

    public Stat(String id, String name, boolean directory, long size, long lastModified,
        boolean virtual, boolean deleteSupported) {
      this.id = id;
      this.name = name;
      this.directory = directory;
      this.size = size;
      this.lastModified = lastModified;
      this.virtual = virtual;
      this.deleteSupported = deleteSupported;
    }
  }

  /**
   * Outcome of staging one mod. original is the source manifest: the whole tree for a folder, or a
   * single "" record holding the archive digest for a ZIP. installedManifest is the staged mod
   * tree that an installed copy must reproduce. deletion holds the first DeleteResult and is never
   * cleared.
   */
  public static final class Prepared {
    public final File stage, modRoot;
    public final String suggestedFolderName;
    public final long bytes;
    public final int files;
    private final Source selected;
    private final Map<String, Record> original, installedManifest;
    private final boolean zip, zipHasOtherFiles;
    private final long budget;
    private DeleteResult deletion;

    private Prepared(File stage, File modRoot, String suggestedFolderName, Source selected,
        Map<String, Record> original, Map<String, Record> installedManifest, boolean zip,
        boolean zipHasOtherFiles, long budget, long bytes, int files) {
      this.stage = stage;
      this.modRoot = modRoot;
      this.suggestedFolderName = suggestedFolderName;
      this.selected = selected;
      this.original = original;
      this.installedManifest = installedManifest;
      this.zip = zip;
      this.zipHasOtherFiles = zipHasOtherFiles;
      this.budget = budget;
      this.bytes = bytes;
      this.files = files;
    }

    /**
     * Synchronized, so only the first caller decides the outcome. Phase one checks the installed
     * copy and phase two checks and deletes the source, so a bad installation never touches the
     * source.
     */
    public synchronized DeleteResult deleteSelectedSource(File target) {
      if (deletion != null) {
        return deletion;
      }

      try {
        // The target must already be a real directory. Requiring that it neither contains nor sits
        // inside the stage keeps a check against the staged copy from passing as a check of an
        // installation.
        Path targetRoot = checkedRoot(target, false);
        Path stageRoot = stage.toPath().toAbsolutePath().normalize();
        if (targetRoot.startsWith(stageRoot) || stageRoot.startsWith(targetRoot)) {
          return retained("尚未确认独立安装目录，源文件已保留。");
        }

        // forceFile flushes each expected file to storage and also fails if a manifest path is
        // missing or is not a regular file.
        for (Map.Entry<String, Record> e : installedManifest.entrySet()) {
          if (!e.getValue().stat.directory) {
            forceFile(inside(targetRoot, e.getKey()));
          }
        }
        // Walk with no Budget only reads and hashes; the byte budget still limits it. sameContent
        // is used because target ids and timestamps differ from the staged ones, so only paths,
        // types, lengths and hashes can match.
        Map<String, Record> current = new Walk(null, budget).read(new LocalSource(targetRoot));
        if (!sameContent(installedManifest, current)) {
          return retained("安装目录未通过完整校验，源文件已保留。请重新导入。");
        }
      } catch (IOException | RuntimeException ignored) {
        return deletion != null ? deletion
            : retained("尚未确认安装内容完整，源文件已保留。请重新导入。");
      }

      try {
        // A ZIP holding files outside this mod root is never deleted, because the installed copy
        // does not cover those files.
        if (zipHasOtherFiles) {
          return retained("Mod 已安装；压缩包还含 Mod 目录之外的文件，已保留源 ZIP，避免丢失其他文件。");
        }
        // Rereads and rehashes the whole source and requires its content and stats to equal the
        // manifest taken during preparation.
        verifySource(selected, original, zip, budget);
        Stat current = selected.stat();
        // Deletion must have been supported both when the source was staged and now.
        if (!original.get("").stat.deleteSupported || !current.deleteSupported) {
          return retained("Mod 已安装；所选文件提供方不支持删除，源文件已保留。");
        }
        requireSame(original.get("").stat, current);
        // Presets an "unknown outcome" result before calling delete. If delete throws, the catch
        // returns this instead of claiming the source was kept, and a false return leaves it
        // unchanged.
        deletion = new DeleteResult(false, "Mod 已安装；无法确认源删除结果，已保留安装副本。请在文件管理器中检查源文件。");
        deletion = selected.delete()
            ? new DeleteResult(true, "Mod 已安装，所选源文件已删除。")
            : deletion;
        return deletion;
      } catch (IOException | RuntimeException ignored) {
        return deletion != null ? deletion
            : retained("Mod 已安装；源文件发生变化或无法完整校验，已保留源文件及安装副本。请在文件管理器中检查。");
      }
    }

    private DeleteResult retained(String message) {
      deletion = new DeleteResult(false, message);
      return deletion;
    }

    /**
     * Same checks as phase one of deleteSelectedSource, but it signals failure by throwing, so
     * BatchPrepared.finish can stop at the first bad mod.
     */
    private void verifyInstalled(File target) throws IOException {
      Path targetRoot = checkedRoot(target, false);
      Path stageRoot = stage.toPath().toAbsolutePath().normalize();
      if (targetRoot.startsWith(stageRoot) || stageRoot.startsWith(targetRoot)) {
        throw new IOException("尚未确认独立安装目录。");
      }
      for (Map.Entry<String, Record> e : installedManifest.entrySet()) {
        if (!e.getValue().stat.directory) {
          forceFile(inside(targetRoot, e.getKey()));
        }
      }
      if (!sameContent(installedManifest, new Walk(null, budget).read(new LocalSource(targetRoot)))) {
        throw new IOException("安装目录未通过完整校验。");
      }
    }
  }

  /**
   * Outcome of extracting one ZIP that may hold several mods. paths maps each archive path,
   * including implied ancestor folders, to whether it is a directory. Every ZipMod shares this
   * stage, source and archive manifest.
   */
  static final class BatchPrepared {
    private final File stage;
    private final Source selected;
    private final Map<String, Record> original;
    final List<ZipMod> mods;
    private final long budget, bytes;
    private final int files;
    private final Map<String, Boolean> paths;
    private DeleteResult deletion;

    BatchPrepared(File stage, Source selected, Map<String, Record> original,
        Map<String, Boolean> paths,
        List<ZipMod> mods, long budget, long bytes, int files) {
      this.stage = stage;
      this.selected = selected;
      this.original = original;
      this.paths = paths;
      this.mods = Collections.unmodifiableList(mods);
      this.budget = budget;
      this.bytes = bytes;
      this.files = files;
    }

    /**
     * contains compares by identity because ZipMod does not override equals, so only instances
     * from this batch are accepted. The installed manifest is taken from the extracted mod root
     * and cached on the ZipMod, so later calls return the same Prepared.
     */
    Prepared prepare(ZipMod mod) throws IOException {
      if (!mods.contains(mod)) {
        throw new IOException("不属于当前 ZIP 的 Mod。");
      }
      if (mod.prepared == null) {
        Walk w = new Walk(null, budget);
        Map<String, Record> installed = w.read(new LocalSource(checkedRoot(mod.modRoot, false)));
        mod.prepared = new Prepared(stage, mod.modRoot, mod.suggestedFolderName, selected, original,
            installed, true,
            hasOtherFiles(Collections.singletonList(mod)), budget, w.bytes,
            w.files);
      }
      return mod.prepared;
    }

    /**
     * Returns true if any archive path is covered by none of the given mods. A path is covered
     * when a mod root is the archive top (""), when it lies under a root, or when it is a
     * directory equal to a root or an ancestor of one. Example: with root "pack/a", "pack" and
     * "pack/a/mod_info.json" are covered but "pack/readme.txt" is not.
     */
    private boolean hasOtherFiles(List<ZipMod> imported) {
      for (Map.Entry<String, Boolean> e : paths.entrySet()) {
        boolean used = false;
        for (ZipMod mod : imported) {
          String r = mod.archiveRoot, p = e.getKey();
          if (r.isEmpty() || p.startsWith(r + "/")
              || e.getValue() && (r.equals(p) || r.startsWith(p + "/"))) {
            used = true;
            break;
          }
        }
        if (!used) {
          return true;
        }
      }
      return false;
    }

    /**
     * targets must hold exactly the batch's mods: equal size plus a containsKey for each mod.
     * failure from the caller, or any missing mod, keeps the ZIP and caches that result.
     */
    synchronized DeleteResult finish(Map<ZipMod, File> targets, String failure) {
      if (deletion != null) {
        return deletion;
      }
      if (failure != null || targets.size() != mods.size() || targets.isEmpty()) {
        return retain(failure == null ? "有 Mod 未导入，源 ZIP 已保留。" : failure);
      }
      try {
        for (ZipMod mod : mods) {
          // A mod that prepare was never called for has no installed manifest to compare against,
          // so the ZIP is kept.
          if (mod.prepared == null || !targets.containsKey(mod)) {
            return retain("有 Mod 未完成安装校验，源 ZIP 已保留。");
          }
          mod.prepared.verifyInstalled(targets.get(mod));
        }
        // Checked against all mods together, so stray files or empty directories outside every mod
        // root keep the ZIP.
        if (hasOtherFiles(mods)) {
          return retain("压缩包还含 Mod 目录之外的文件或空目录，源 ZIP 已保留，避免丢失其他数据。");
        }
        verifySource(selected, original, true, budget);
        Stat current = checkedStat(selected);
        if (!original.get("").stat.deleteSupported || !current.deleteSupported) {
          return retain("文件提供方不支持删除，源 ZIP 已保留。");
        }
        requireSame(original.get("").stat, current);
        // As in deleteSelectedSource, the unknown-outcome result is stored before delete so an
        // exception cannot report the ZIP as kept.
        deletion = new DeleteResult(false, "无法确认源 ZIP 删除结果；安装副本已保留，请在文件管理器中检查源文件。");
        if (selected.delete()) {
          deletion = new DeleteResult(true, "全部 Mod 已安装并完整校验，所选源 ZIP 已删除。");
        }
        return deletion;
      } catch (IOException | RuntimeException ignored) {
        return deletion != null ? deletion
            : retain("安装内容或源 ZIP 未通过最终校验，源 ZIP 已保留；已安装项可在管理器中检查。");
      }
    }

    private DeleteResult retain(String message) {
      deletion = new DeleteResult(false, message);
      return deletion;
    }
  }

  /**
   * One mod found in a batch ZIP. archiveRoot is its folder path inside the archive, "" when
   * mod_info.json sits at the top, and modRoot is the matching extracted directory.
   */
  static final class ZipMod {
    final File modRoot;
    final String archiveRoot, suggestedFolderName;
    private Prepared prepared;

    ZipMod(File modRoot, String archiveRoot, String suggestedFolderName) {
      this.modRoot = modRoot;
      this.archiveRoot = archiveRoot;
      this.suggestedFolderName = suggestedFolderName;
    }
  }

  /**
   * Order matters: copy with hashing, reread the stage, then reread the source. A change at any
   * point throws before a Prepared exists, so nothing can be deleted.
   */
  public static Prepared prepareFolder(Source selected, File stageRoot, long budget)
      throws IOException {
    Path stage = prepareStage(stageRoot, budget);
    Stat selectedStat = checkedStat(selected);
    if (!selectedStat.directory) {
      throw new IOException("请选择直接包含 mod_info.json 的 Mod 文件夹。");
    }
    boolean hasInfo = false;
    // Only direct children are checked; a mod_info.json deeper in the tree does not count.
    for (Source child : safeList(selected)) {
      Stat childStat = checkedStat(child);
      if (INFO.equals(childStat.name) && !childStat.directory) {
        hasInfo = true;
      }
    }
    if (!hasInfo) {
      throw new IOException("所选文件夹根目录没有 mod_info.json。请直接选择单个 Mod 文件夹。");
    }
    Path content = stage.resolve("content");
    Files.createDirectory(content);
    // The Budget counts bytes written to the stage against budget, and the Walk also caps the
    // total source bytes at budget.
    Walk copyWalk = new Walk(new Budget(stage, budget), budget);
    Map<String, Record> original = copyWalk.copy(selected, content);
    // The staged tree is read back from disk instead of trusting the bytes hashed during the copy.
    // It becomes installedManifest, which later install checks compare against.
    Map<String, Record> staged = new Walk(null, budget).read(new LocalSource(content));
    if (!sameContent(original, staged)) {
      throw new IOException("暂存文件校验失败，源文件未删除。");
    }
    verifySource(selected, original, false, budget);
    return new Prepared(stage.toFile(), content.toFile(), selectedStat.name, selected, original,
        staged, false, false,
        budget, copyWalk.bytes, copyWalk.files);
  }

  /**
   * Wraps the batch path and accepts exactly one mod. bytes and files come from the whole archive
   * extraction, not only from the mod subtree.
   */
  public static Prepared prepareZip(Source selected, File stageRoot, long budget)
      throws IOException {
    BatchPrepared b = prepareZipBatch(selected, stageRoot, budget);
    if (b.mods.size() != 1) {
      throw new IOException(b.mods.isEmpty() ? "ZIP 中找不到 mod_info.json。" : "ZIP 包含多个 Mod，请使用批量导入。");
    }
    Prepared p = b.prepare(b.mods.get(0));
    return new Prepared(p.stage, p.modRoot, p.suggestedFolderName, selected, p.original,
        p.installedManifest, true,
        p.zipHasOtherFiles, budget, b.bytes, b.files);
  }

  /**
   * Works on a staged copy of the archive, so later reads cannot be affected by the provider, and
   * checks that the copy matches the stream before anything is extracted.
   */
  static BatchPrepared prepareZipBatch(Source selected, File stageRoot, long budget)
      throws IOException {
    Path stage = prepareStage(stageRoot, budget);
    Stat selectedStat = checkedStat(selected);
    if (selectedStat.directory) {
      throw new IOException("请选择 ZIP 文件。");
    }
    Budget reserve = new Budget(stage, budget);
    Path zip = stage.resolve("source.zip");
    Path extractRoot = stage.resolve("content");
    Digest zipDigest;
    try (InputStream in = nonNull(selected.open());
        OutputStream out = Files.newOutputStream(zip, StandardOpenOption.CREATE_NEW)) {
      // The stat size is passed as the expected length, so a short or longer stream fails here.
      zipDigest = transfer(in, out, reserve, selectedStat.size, null);
    }
    forceFile(zip);
    // Comparing stats taken before and after the copy catches a source replaced during the read.
    requireSame(selectedStat, checkedStat(selected));
    // Rereads the synced file from disk so the stored bytes are compared with the hash taken while
    // streaming.
    Digest staged = hashFile(zip, budget);
    if (!zipDigest.equals(staged)) {
      throw new IOException("ZIP 暂存副本校验失败。");
    }
    ZipStructure.validate(zip.toFile());

    Map<String, Record> original = new LinkedHashMap<>();
    // The source manifest for a ZIP is one root record with the archive's length and SHA-256.
    // verifySource later rereads the archive as a single file against it.
    original.put("", new Record(selectedStat, zipDigest.bytes, zipDigest.sha));
    Files.createDirectory(extractRoot);

    Map<String, Boolean> archivePaths = new LinkedHashMap<>();
    Map<String, String> caseFold = new HashMap<>();
    Set<String> used = new HashSet<>();
    List<String> infoPaths = new ArrayList<>();
    // ZipFile uses this charset only for entry names without the UTF-8 flag; UTF-8 is the fallback
    // when CP437 is unavailable.
    Charset charset = Charset.isSupported("CP437") ? Charset.forName("CP437") : StandardCharsets.UTF_8;
    long bytes = 0;
    int files = 0;
    try (ZipFile zf = new ZipFile(zip.toFile(), charset)) {
      Enumeration<? extends ZipEntry> e = zf.entries();
      for (int count = 1; e.hasMoreElements(); count++) {
        if (count > MAX_ENTRIES) {
          throw new IOException("ZIP 文件项过多。");
        }
        ZipEntry entry = e.nextElement();
        String path = zipPath(entry.getName(), entry.isDirectory());
        // Each full entry path is compared by case- and NFC-folded key, so "A.txt" and "a.txt"
        // count as duplicates.
        if (!used.add(collisionKey(path))) {
          throw new IOException("ZIP 存在重复路径，已停止导入。");
        }
        registerZipPath(path, entry.isDirectory(), archivePaths, caseFold);
        // Checked again after registration because implied ancestor folders add paths beyond the
        // entry count.
        if (archivePaths.size() > MAX_ENTRIES) {
          throw new IOException("ZIP 文件项过多。");
        }
        // inside rejects paths that escape the extract root or pass through a symbolic link.
        Path target = inside(extractRoot, path);
        if (entry.isDirectory()) {
          // A directory entry must report size exactly 0; an unknown size (-1) is rejected too.
          if (entry.getSize() != 0) {
            throw new IOException("ZIP 目录含有异常数据。");
          }
          Files.createDirectories(target);
          continue;
        }
        // ZipEntry returns -1 for an unknown size or CRC, and both are needed to check the
        // extracted bytes.
        if (entry.getSize() < 0 || entry.getCrc() < 0) {
          throw new IOException("ZIP 缺少完整性信息。");
        }
        Files.createDirectories(target.getParent());
        CRC32 crc = new CRC32();

        Digest d;
        try (InputStream in = zf.getInputStream(entry);
            OutputStream out = Files
                .newOutputStream(target, StandardOpenOption.CREATE_NEW)) {
          d = transfer(in, out, reserve, entry.getSize(), crc);
        }
        forceFile(target);
        // The CRC checks the bytes as decompressed, and the rehash below checks the bytes as
        // stored on disk.
        if (crc.getValue() != entry.getCrc()) {
          throw new IOException("ZIP 文件 CRC 校验失败，源文件未删除。");
        }
        if (!d.equals(hashFile(target, budget))) {
          throw new IOException("解压文件校验失败。");
        }
        bytes += d.bytes;
        files++;
        // Matches on the last path segment, so mod_info.json at any depth marks its parent as a
        // mod root.
        if (INFO.equals(target.getFileName().toString())) {
          infoPaths.add(path);
          if (infoPaths.size() > 512) {
            throw new IOException("ZIP 包含过多 Mod，请分批导入（每次最多 512 个）。");
          }
        }

      }
    } catch (ZipException e) {
      throw new IOException("ZIP 无法读取或已损坏；请先用文件管理器解压为文件夹后再导入。", e);
    }

    // Source verification runs only after the whole extraction, so a source that changed during
    // the import is still caught.
    verifySource(selected, original, true, budget);
    List<ZipMod> mods = new ArrayList<>();
    for (String p : infoPaths) {
      int slash = p.lastIndexOf('/');
      // Example: "pack/a/mod_info.json" gives root "pack/a" and the name "a"; "mod_info.json"
      // gives root "", named after the ZIP, so "Pack.zip" gives "Pack".
      String root = slash < 0 ? "" : p.substring(0, slash);
      Path modRoot = root.isEmpty() ? extractRoot : inside(extractRoot, root);
      String name = root.isEmpty()
          ? withoutZipSuffix(selectedStat.name)
          : modRoot.getFileName().toString();
      // The derived name must also be a valid folder name; a ZIP named ".zip" yields an empty name
      // and is rejected.
      safeName(name);
      mods.add(new ZipMod(modRoot.toFile(), root, name));
    }
    return new BatchPrepared(stage.toFile(), selected, original, archivePaths, mods, budget,
        bytes,
        files);
  }

  /**
   * Case-insensitive, so "Mod.ZIP" becomes "Mod"; other names are returned unchanged.
   */
  private static String withoutZipSuffix(String value) {
    return value.toLowerCase(Locale.ROOT).endsWith(".zip") ? value.substring(0, value.length() - 4)
        : value;
  }

  /**
   * The stage must be empty so that CREATE_NEW and createDirectory of content and source.zip
   * succeed and leftover files cannot enter the manifests. reserve(0) fails early when less than
   * 64 MB is free.
   */
  private static Path prepareStage(File file, long budget) throws IOException {
    if (budget <= 0) {
      throw new IOException("可用导入空间不足。");
    }
    Path stage = checkedRoot(file, true);
    try (DirectoryStream<Path> stream = Files.newDirectoryStream(stage)) {
      if (stream.iterator().hasNext()) {
        throw new IOException("暂存目录必须为空。");
      }
    }
    new Budget(stage, budget).reserve(0);
    return stage;
  }

  /**
   * Returns the real path so later startsWith checks in inside and the stage-overlap tests compare
   * resolved locations. A missing directory is created only when create is true, and a final
   * component that is a symlink is rejected.
   */
  private static Path checkedRoot(File file, boolean create) throws IOException {
    if (file == null) {
      throw new IOException("未指定文件目录。");
    }
    Path path = file.toPath().toAbsolutePath().normalize();
    if (create && !Files.exists(path, LinkOption.NOFOLLOW_LINKS)) {
      Files.createDirectories(path);
    }
    if (Files.isSymbolicLink(path) || !Files.isDirectory(path, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("目录无效或为符号链接。");
    }
    return path.toRealPath();
  }

  /**
   * Uses a fresh read-only Walk, so the full source is read and hashed again. sameSource throws on
   * a stat mismatch and returns false on a content mismatch, and both end in an IOException.
   */
  private static void verifySource(Source selected, Map<String, Record> original, boolean zip,
      long budget) throws IOException {
    Map<String, Record> latest = new Walk(null, budget).read(selected);
    if (!sameSource(original, latest) || (zip && latest.size() != 1)) {
      throw new IOException("导入期间源文件发生变化，源文件未删除。");
    }
  }

  /**
   * Rejects a null list, more than MAX_ENTRIES children, or any null child before the list is
   * used.
   */
  private static List<? extends Source> safeList(Source directory) throws IOException {
    List<? extends Source> list = directory.list();
    if (list == null || list.size() > MAX_ENTRIES) {
      throw new IOException("无法读取有效目录列表。");
    }
    for (Source child : list) {
      if (child == null) {
        throw new IOException("目录包含无效文件项。");
      }
    }
    return list;
  }

  /**
   * Maps each child's folded name to its id. A case or normalization clash throws, and Walk
   * compares the map before and after copying to detect a listing that changed.
   */
  private static Map<String, String> childNames(List<? extends Source> children)
      throws IOException {
    Map<String, String> names = new HashMap<>();
    for (Source child : children) {
      Stat stat = checkedStat(child);
      if (names.put(collisionKey(stat.name), stat.id) != null) {
        throw new IOException("目录存在同名或大小写冲突的文件。");
      }
    }
    return names;
  }

  /**
   * Central validation of provider metadata: a stable id, a safe name, no virtual items, and a
   * size of at least -1. Only regular files are held to MAX_FILE_BYTES.
   */
  private static Stat checkedStat(Source source) throws IOException {
    if (source == null) {
      throw new IOException("未选择源文件。");
    }
    Stat stat = source.stat();
    if (stat == null || stat.id == null || stat.id.isEmpty()) {
      throw new IOException("无法取得稳定的源文件标识。");
    }
    safeName(stat.name);
    if (stat.virtual) {
      throw new IOException("不支持虚拟文档或符号链接，请先将其导出为普通文件。");
    }
    if (stat.size < -1 || (!stat.directory && stat.size > MAX_FILE_BYTES)) {
      throw new IOException("单文件大小超出支持范围。");
    }
    return stat;
  }

  /**
   * Checks one path segment against names that are invalid or reserved on common file systems. The
   * length limit counts UTF-16 chars, and names ending in a dot or a space are refused.
   */
  private static void safeName(String name) throws IOException {
    if (name == null || name.isEmpty() || name.length() > 255 || name.equals(".")
        || name.equals("..") || name.endsWith(".") || name.endsWith(" ")) {
      throw new IOException("文件名无效或含危险路径。");
    }
    for (int i = 0; i < name.length(); i++) {
      char c = name.charAt(i);
      if (c < 32 || c == 127 || "/\\:*?\"<>|".indexOf(c) >= 0)
        throw new IOException("文件名包含不支持的路径字符。");
    }
    // Only the text before the first dot is matched and the whole stem must match, so "con.txt" is
    // rejected and "CONSOLE" is allowed.
    String stem = name.split("\\.", 2)[0].toUpperCase(Locale.ROOT);
    if (stem.matches("CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9]")) {
      throw new IOException("文件名使用保留名称。");
    }
  }

  /**
   * NFC plus root-locale lowercase, so names that differ only in case or Unicode composition get
   * the same key.
   */
  private static String collisionKey(String value) {
    return Normalizer.normalize(value, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
  }

  /**
   * Normalizes and then requires the result to stay strictly under root. Example: root /s/content
   * with "a/../../x" gives /s/x and is rejected, and "" gives root itself and is rejected. Each
   * existing component is then checked for being a symbolic link.
   */
  private static Path inside(Path root, String relative) throws IOException {
    Path path = root.resolve(relative).normalize();
    if (!path.startsWith(root) || path.equals(root)) {
      throw new IOException("文件路径越过导入目录。");
    }
    Path current = root;
    for (Path part : root.relativize(path)) {
      current = current.resolve(part);
      if (Files.isSymbolicLink(current)) {
        throw new IOException("导入目录出现符号链接。");
      }
    }
    return path;
  }

  private static String zipPath(String raw, boolean directory) throws IOException {
    if (raw == null || raw.isEmpty() || raw.startsWith("/") || raw.indexOf('\\') >= 0) {
      throw new IOException("ZIP 路径无效。");
    }
    // A directory entry name ends in '/' (that is how ZipEntry.isDirectory decides), so its last
    // char is dropped.
    String path = directory ? raw.substring(0, raw.length() - 1) : raw;
    // The -1 limit keeps empty segments, so "a//b" or a trailing slash gives an empty part that
    // safeName rejects.
    String[] parts = path.split("/", -1);
    if (parts.length > MAX_DEPTH) {
      throw new IOException("ZIP 目录层级过深。");
    }
    for (String part : parts) {
      safeName(part);
    }
    return path;
  }

  /**
   * Registers every prefix of path. A folded key must always map to the same exact spelling, so
   * "Docs/a" followed by "docs/b" fails. A prefix may be registered again only when it was a
   * directory before and is a directory now.
   */
  private static void registerZipPath(String path, boolean directory,
      Map<String, Boolean> archivePaths, Map<String, String> caseFold)
      throws IOException {
    String[] parts = path.split("/");
    String current = "";
    for (int i = 0; i < parts.length; i++) {
      current = current.isEmpty() ? parts[i] : current + "/" + parts[i];
      boolean dir = i < parts.length - 1 || directory;
      String folded = collisionKey(current);
      String existing = caseFold.get(folded);
      if (existing != null && !existing.equals(current)) {
        throw new IOException("ZIP 路径存在大小写或 Unicode 冲突。");
      }
      caseFold.put(folded, current);
      Boolean old = archivePaths.get(current);
      if (old != null && !(old && dir)) {
        throw new IOException("ZIP 文件与目录路径冲突。");
      }
      archivePaths.put(current, dir);
    }
  }

  /**
   * Length plus lowercase hex SHA-256. Two digests are equal only when both match.
   */
  private static final class Digest {
    final long bytes;
    final String sha;

    Digest(long bytes, String sha) {
      this.bytes = bytes;
      this.sha = sha;
    }

    @Override
    public boolean equals(Object value) {
      return value instanceof Digest && bytes == ((Digest) value).bytes
          && sha.equals(((Digest) value).sha);
    }

    @Override
    public int hashCode() {
      return Long.hashCode(bytes) * 31 + sha.hashCode();
    }
  }

  /**
   * Streams in 64 KiB chunks, optionally writing to out and updating crc, while hashing all bytes
   * read. Each chunk is reserved before it is written, so exceeding the budget or the free-space
   * floor fails before the data reaches disk.
   */
  private static Digest transfer(InputStream in, OutputStream out, Budget reserve, long expected,
      CRC32 crc) throws IOException {
    if (expected > MAX_FILE_BYTES) {
      throw new IOException("单文件过大。");
    }
    MessageDigest sha = sha256();
    byte[] buffer = new byte[65_536];
    long bytes = 0;
    for (; ; ) {
      int n = in.read(buffer);
      if (n == -1) {
        break;
      }
      // 流返回 0 字节时改用单字节读取，避免空转
      if (n == 0) {
        int one = in.read();
        if (one < 0) {
          break;
        }
        buffer[0] = (byte) one;
        n = 1;
      }
      // Written as a subtraction so the running total cannot overflow while being held to
      // MAX_FILE_BYTES.
      if (n > MAX_FILE_BYTES - bytes) {
        throw new IOException("单文件过大。");
      }
      if (reserve != null) {
        reserve.reserve(n);
      }
      if (out != null) {
        out.write(buffer, 0, n);
      }
      sha.update(buffer, 0, n);
      if (crc != null) {
        crc.update(buffer, 0, n);
      }
      bytes += n;
    }
    // An expected length of -1 skips the check. Otherwise the totals must match exactly; for
    // example, expecting 10 and reading 8 throws.
    if (expected >= 0 && expected != bytes) {
      throw new IOException("文件长度变化或读取不完整。");
    }
    return new Digest(bytes, hex(sha.digest()));
  }

  /**
   * The file size is checked against budget before reading and is then passed as the expected
   * length, so the file must not change length while it is hashed.
   */
  private static Digest hashFile(Path path, long budget) throws IOException {
    long size = Files.size(path);
    if (size > budget) {
      throw new IOException("文件大小超出预算。");
    }
    try (InputStream in = Files.newInputStream(path)) {
      return transfer(in, null, null, size, null);
    }
  }

  /**
   * NOFOLLOW_LINKS rejects symlinks, and force(true) flushes both data and metadata to storage
   * before any check relies on the file.
   */
  private static void forceFile(Path path) throws IOException {
    if (!Files.isRegularFile(path, LinkOption.NOFOLLOW_LINKS)) {
      throw new IOException("安装内容不是普通文件，源文件未删除。");
    }
    try (FileChannel channel = FileChannel
        .open(path, StandardOpenOption.WRITE, LinkOption.NOFOLLOW_LINKS)) {
      channel.force(true);
    }
  }

  private static InputStream nonNull(InputStream in) throws IOException {
    if (in == null) {
      throw new IOException("文件提供方未返回可读取内容。");
    }
    return in;
  }

  private static MessageDigest sha256() {
    try {
      return MessageDigest.getInstance("SHA-256");
    } catch (NoSuchAlgorithmException error) {
      throw new IllegalStateException(error);
    }
  }

  /**
   * Two lowercase hex chars per byte, high nibble first, so a 32-byte SHA-256 gives 64 chars.
   */
  private static String hex(byte[] value) {
    char[] text = new char[value.length * 2], digits = "0123456789abcdef".toCharArray();
    for (int i = 0; i < value.length; i++) {
      int v = value[i] & 255;
      text[i * 2] = digits[v >>> 4];
      text[i * 2 + 1] = digits[v & 15];
    }
    return new String(text);
  }

  /**
   * Any difference in identity, name, type, virtual flag, size or modification time means the item
   * changed; deleteSupported is not compared.
   */
  private static void requireSame(Stat before, Stat after) throws IOException {
    if (!before.id.equals(after.id) || !before.name.equals(after.name)
        || before.directory != after.directory
        || before.virtual != after.virtual || before.size != after.size
        || before.lastModified != after.lastModified) {
      throw new IOException("源文件在导入期间发生变化。");
    }
  }

  /**
   * Content is compared first so that both maps hold the same keys and b.get never returns null in
   * the stat loop.
   */
  private static boolean sameSource(Map<String, Record> a, Map<String, Record> b)
      throws IOException {
    if (!sameContent(a, b)) {
      return false;
    }
    for (String key : a.keySet()) {
      requireSame(a.get(key).stat, b.get(key).stat);
    }
    return true;
  }

  /**
   * Directory records carry 0 bytes and an empty hash, so for directories only presence and type
   * are compared.
   */
  private static boolean sameContent(Map<String, Record> a, Map<String, Record> b) {
    if (!a.keySet().equals(b.keySet())) {
      return false;
    }
    for (String key : a.keySet()) {
      Record x = a.get(key), y = b.get(key);
      if (x.stat.directory != y.stat.directory || x.bytes != y.bytes || !x.sha.equals(y.sha)) {
        return false;
      }
    }
    return true;
  }

  /**
   * used only grows. limit - used avoids overflow, and usable space is read again on each call so
   * other writes to the volume are counted. Example: with 100 MB free, reserving 40 MB fails
   * because 40 is more than 100 - 64.
   */
  private static final class Budget {
    final Path stage;
    final long limit;
    long used;

    Budget(Path stage, long limit) {
      this.stage = stage;
      this.limit = limit;
    }

    void reserve(long bytes) throws IOException {
      if (bytes < 0 || bytes > limit - used) {
        throw new IOException("导入数据超过预留空间预算。");
      }
      long free = stage.toFile().getUsableSpace();
      if (free < SPACE_RESERVE_BYTES || bytes > free - SPACE_RESERVE_BYTES) {
        throw new IOException("存储空间不足；导入至少保留 64 MB 空闲空间。");
      }
      used += bytes;
    }
  }

  /**
   * One depth-first pass that either only reads or also copies. records keeps visit order, ids
   * catches the same document reached twice, such as a cycle, and names catches paths that collide
   * after folding.
   */
  private static final class Walk {
    final Map<String, Record> records = new LinkedHashMap<>();
    final Set<String> ids = new HashSet<>(), names = new HashSet<>();
    final Budget reserve;
    final long budget;
    long bytes;
    int files;

    Walk(Budget reserve, long budget) {
      this.reserve = reserve;
      this.budget = budget;
    }

    Map<String, Record> read(Source source) throws IOException {
      visit(source, "", null, 0);
      return records;
    }

    /**
     * The target directory must already exist; visit creates only children below it.
     */
    Map<String, Record> copy(Source source, Path target) throws IOException {
      visit(source, "", target, 0);
      return records;
    }

    /**
     * Each item's stat is checked again after it has been read, so a change during the copy or
     * hash throws.
     */
    void visit(Source source, String path, Path target, int depth) throws IOException {
      if (depth > MAX_DEPTH || records.size() >= MAX_ENTRIES) {
        throw new IOException("Mod 目录层级或文件数量超出支持范围。");
      }
      Stat stat = checkedStat(source);
      if (!ids.add(stat.id)) {
        throw new IOException("源目录存在循环或重复文档引用。");
      }
      if (!names.add(collisionKey(path))) {
        throw new IOException("源目录存在重复路径。");
      }
      if (stat.directory) {
        records.put(path, new Record(stat, 0, ""));
        List<? extends Source> children = safeList(source);
        // The folded-name map doubles as a fingerprint of the listing. It also rejects siblings
        // that would collide on a case-insensitive disk before anything is copied.
        Map<String, String> fingerprints = childNames(children);
        for (Source child : children) {
          Stat childStat = checkedStat(child);
          String childPath = path.isEmpty() ? childStat.name : path + "/" + childStat.name;
          Path childTarget = null;
          if (target != null) {
            childTarget = inside(target, childStat.name);
            if (childStat.directory) {
              // createDirectory fails if the folder exists, so nothing is merged into existing
              // content.
              Files.createDirectory(childTarget);
            }
          }
          visit(child, childPath, childTarget, depth + 1);
        }
        if (!fingerprints.equals(childNames(safeList(source)))) {
          throw new IOException("导入期间目录内容发生变化。");
        }
      } else {
        // The budget is checked against the reported size before reading and against the real
        // length after. A reported size of -1 passes the first check, so only the second check
        // catches an oversized file.
        if (stat.size > budget - bytes) {
          throw new IOException("Mod 数据超出可用导入空间。");
        }
        Digest digest;
        try (InputStream in = nonNull(source.open());
            OutputStream out = target == null ? null : Files.newOutputStream(target,
                StandardOpenOption.CREATE_NEW)) {
          digest = transfer(in, out, reserve, stat.size, null);
        }
        if (target != null) {
          forceFile(target);
        }
        if (digest.bytes > budget - bytes) {
          throw new IOException("Mod 数据超出可用导入空间。");
        }
        bytes += digest.bytes;
        files++;
        records.put(path, new Record(stat, digest.bytes, digest.sha));
      }
      requireSame(stat, checkedStat(source));
    }
  }

  /**
   * One manifest entry. Files carry their length and hash; directories carry 0 and "".
   */
  private static final class Record {
    final Stat stat;
    final long bytes;
    final String sha;

    Record(Stat stat, long bytes, String sha) {
      this.stat = stat;
      this.bytes = bytes;
      this.sha = sha;
    }
  }

  /**
   * status is "moved" only when deleted is true and "partial-copy" otherwise; message explains
   * which check kept the source or the copy.
   */
  public static final class DeleteResult {
    public final boolean deleted;
    public final String status, message;

    private DeleteResult(boolean deleted, String message) {
      this.deleted = deleted;
      this.status = deleted ? "moved" : "partial-copy";
      this.message = message;
    }
  }

  /**
   * Source over the local file system, used to read the stage and install targets. Its id is the
   * absolute normalized path, and deletion is never supported.
   */
  static final class LocalSource implements Source {
    final Path path;

    LocalSource(Path path) {
      this.path = path;
    }

    public Stat stat() throws IOException {
      // Attributes are read without following links. A symlink is reported as virtual, so
      // checkedStat rejects it; other special files fail here.
      BasicFileAttributes a = Files
          .readAttributes(path, BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
      if (!a.isDirectory() && !a.isRegularFile() && !a.isSymbolicLink()) {
        throw new IOException("暂存内容包含特殊文件。");
      }
      return new Stat(this.path.toAbsolutePath().normalize().toString(),
          this.path.getFileName().toString(),
          a.isDirectory(), a.isDirectory() ? -1 : a.size(), a.lastModifiedTime().toMillis(),
          a.isSymbolicLink(), false);
    }

    public List<? extends Source> list() throws IOException {
      ArrayList<Source> children = new ArrayList<>();
      try (DirectoryStream<Path> stream = Files.newDirectoryStream(path)) {
        for (Path child : stream) {
          // The limit is enforced during iteration, so a huge directory is not listed in full
          // first.
          if (children.size() >= MAX_ENTRIES) {
            throw new IOException("文件项过多。");
          }
          children.add(new LocalSource(child));
        }
      }
      return children;
    }

    public InputStream open() throws IOException {
      return Files.newInputStream(path);
    }

    /**
     * Always false, and stat sets deleteSupported false to match.
     */
    public boolean delete() {
      return false;
    }
  }
}
