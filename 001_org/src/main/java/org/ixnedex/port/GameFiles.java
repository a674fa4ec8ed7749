/*
 * Static helpers that bring a game package, local directory trees and save folders onto local
 * storage, checking each step before any result is used. capture copies a source to a local file
 * while hashing it, and Captured.verify later rereads the source to confirm it has not changed.
 * extractGame reads the first two bytes to choose between the installer extractor and extract.
 * extract validates every ZIP entry name and size before it writes anything, then writes each file
 * as a new file and checks it against the header and a reread. walk, copyTree, move, deleteOwned
 * and sealDirectories handle tree copies and moves, and validSave checks a save folder's XML with
 * a SAX parser.
 */
package org.ixnedex.port;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.nio.file.attribute.BasicFileAttributes;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Normalizer;
import java.util.Arrays;
import java.util.EnumSet;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DefaultHandler2;
import org.xml.sax.helpers.DefaultHandler;

final class GameFiles {
    /**
     * Headroom that space always keeps free on top of the request; for example, a request of 1 GiB
     * passes only when at least 1 GiB plus 134217728 bytes is usable.
     */
    static final long RESERVE = 128L * 1024 * 1024;
    /**
     * Per-file cap of 17179869184 bytes, applied to sources, ZIP entries, walked files and
     * campaign save bodies.
     */
    static final long MAX_FILE = 16L * 1024 * 1024 * 1024;
    /**
     * Cap on ZIP entries; in walk it caps directories and files counted together.
     */
    static final int MAX_ENTRIES = 300000;
    static final String RECEIPT = ".mobile-transfer-receipt";

    private GameFiles() {}

    /**
     * Comparison key: NFC normalization followed by lowercasing with Locale.ROOT, so "Mods/A" and
     * "mods/a", or composed and decomposed accents, give the same key; the root locale keeps rules
     * such as the Turkish dotted i out of the result.
     */
    static String key(String path) {
        return Normalizer.normalize(path, Normalizer.Form.NFC).toLowerCase(Locale.ROOT);
    }

    /**
     * Validates a raw ZIP entry name segment by segment and returns it with at most one trailing
     * slash removed; any rejected name throws IOException, so no unsafe name reaches the file
     * system.
     */
    static String path(String raw) throws IOException {
        if (raw == null || raw.length() > 4096 || raw.indexOf('\\') >= 0 || raw.startsWith("/")) {
            throw new IOException("ZIP 含无效路径。");
        }
        // Only one trailing slash is removed: "a/b/" becomes "a/b", while "a//" becomes "a/" and
        // its empty last segment is rejected below.
        String value = raw.endsWith("/") ? raw.substring(0, raw.length() - 1) : raw;
        // A limit of -1 keeps trailing empty strings, so "a//b", "a/" and an empty raw name all
        // produce an empty segment that fails the check.
        String[] pieces = value.split("/", -1);
        if (pieces.length > 64) throw new IOException("ZIP 目录层级过深。");
        for (String name : pieces) {
            // Empty, "." and ".." segments would collapse or climb out of the destination, and
            // Windows silently drops trailing dots and spaces, which would let two different names
            // land on one file.
            if (name.isEmpty() || name.equals(".") || name.equals("..")
                    || name.endsWith(".") || name.endsWith(" ")) {
                throw new IOException("ZIP 含不安全的文件名。");
            }
            if (name.length() > 240) throw new IOException("ZIP 文件名过长。");
            for (int at = 0; at < name.length(); at++) {
                char item = name.charAt(at);
                // Control characters, DEL and the characters Windows forbids in file names are all
                // refused.
                if (item < 0x20 || item == 0x7F || ":<>\"|?*".indexOf(item) >= 0) {
                    throw new IOException("ZIP 含不安全的文件名。");
                }
            }
            // The stem is the lowercased text before the first dot, so "CON.txt" and "nul.tar.gz"
            // match the reserved device names, while "console" does not, because matches needs the
            // whole stem.
            String stem = key(name).split("\\.", 2)[0];
            if (stem.matches("con|prn|aux|nul|com[1-9]|lpt[1-9]")) {
                throw new IOException("ZIP 含保留文件名。");
            }
        }
        return value;
    }

    /**
     * Checks every component from the absolute, lexically normalized path up to the file-system
     * root; components that do not exist yet are not links, so paths that will only be created
     * later still pass.
     */
    static void assertTreePath(File target) throws IOException {
        Path closest = target.toPath().toAbsolutePath().normalize();
        for (Path item = closest; item != null; item = item.getParent()) {
            if (Files.isSymbolicLink(item)) {
                throw new IOException("文件路径包含符号链接，已停止操作。");
            }
        }
    }

    /**
     * The symlink check runs before creation, so mkdirs never builds inside a linked directory.
     */
    static void mkdir(File folder) throws IOException {
        assertTreePath(folder);
        if (!folder.isDirectory() && !folder.mkdirs()) {
            throw new IOException("无法创建工作目录。");
        }
    }

    /**
     * Compares usable space on the file system holding path against required plus RESERVE;
     * negative requests fail outright.
     */
    static void space(File path, long required) throws IOException {
        if (required < 0 || path.getUsableSpace() < required + RESERVE) {
            throw new IOException("可用空间不足。导入需要同时保留原文件、安装包和解压副本，请清理空间后重试。");
        }
    }

    /**
     * Every Java platform must provide SHA-256, so a missing algorithm is treated as an impossible
     * state.
     */
    static MessageDigest sha() {
        try {
            return MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Streams the file in 128 KiB blocks; callers use it to reread what they just wrote from disk
     * and compare it with the hash taken while writing.
     */
    static byte[] digest(File file) throws IOException {
        assertTreePath(file);
        MessageDigest hash = sha();
        try (InputStream in = new BufferedInputStream(new FileInputStream(file))) {
            byte[] buffer = new byte[128 * 1024];
            for (int read; (read = in.read(buffer)) != -1;) hash.update(buffer, 0, read);
        }
        return hash.digest();
    }

    /**
     * Passes only when id, name, directory flag, size and modification time all match and the
     * later stat is not virtual.
     */
    private static void same(ModTransfer.Stat before, ModTransfer.Stat after) throws IOException {
        if (!Objects.equals(before.id, after.id) || !Objects.equals(before.name, after.name)
                || before.directory != after.directory || after.virtual
                || before.size != after.size || before.lastModified != after.lastModified) {
            throw new IOException("源文件 的属性发生变化，已停止导入。");
        }
    }

    /**
     * Copies source to destination and returns a Captured record of its stat, SHA-256 and byte
     * count; the stat is compared before and after the copy and the destination is hashed again
     * from disk.
     */
    static Captured capture(ModTransfer.Source source, File destination) throws IOException {
        ModTransfer.Stat before = source.stat();
        if (before.directory || before.virtual || before.size > MAX_FILE) {
            throw new IOException("请选择不超过 16 GB 的普通文件。");
        }
        // An unknown size of -1 is clamped to 0, so up front only the reserve is checked; the
        // per-chunk checks below cover the real growth.
        space(destination.getParentFile(), Math.max(0, before.size));
        MessageDigest hash = sha();
        long copied = 0;
        try (InputStream in = source.open();
             FileOutputStream out = new FileOutputStream(destination)) {
            byte[] buffer = new byte[128 * 1024];
            for (int read; (read = in.read(buffer)) != -1;) {
                copied += read;
                // With a known size, any byte beyond it fails; with an unknown size, the copy is
                // still cut off at MAX_FILE.
                if (copied > MAX_FILE || (before.size >= 0 && copied > before.size)) {
                    throw new IOException("源文件 大小异常。");
                }
                // Rechecks space after every chunk, so other writers filling the disk stop the
                // copy before the reserve is used up.
                space(destination.getParentFile(), read);
                out.write(buffer, 0, read);
                hash.update(buffer, 0, read);
            }
            // Flushes the bytes to storage before digest rereads them, so the comparison reflects
            // what is actually on disk.
            out.getFD().sync();
        }
        same(before, source.stat());
        byte[] value = hash.digest();
        // For a known size of 1000, exactly 1000 bytes must have been copied, and the hash taken
        // while writing must equal a fresh hash of the destination.
        if ((before.size >= 0 && copied != before.size) || !Arrays.equals(value, digest(destination))) {
            throw new IOException("文件复制校验失败。");
        }
        return new Captured(source, before, value, copied);
    }

    /**
     * Snapshot of one captured source, kept so verify can prove later that the source still holds
     * exactly the bytes that were copied.
     */
    static final class Captured {
        final ModTransfer.Source source;
        final ModTransfer.Stat before;
        final byte[] hash;
        final long bytes;

        Captured(ModTransfer.Source source, ModTransfer.Stat before, byte[] hash, long bytes) {
            this.source = source;
            this.before = before;
            this.hash = hash;
            this.bytes = bytes;
        }

        /**
         * Checks the stat, rereads and hashes the whole source, checks the stat again, then needs
         * the same byte count and hash; it stops early as soon as the stream runs longer than the
         * recorded count.
         */
        void verify() throws IOException {
            same(before, source.stat());
            MessageDigest now = sha();
            byte[] buffer = new byte[128 * 1024];
            long seen = 0;
            try (InputStream in = source.open()) {
                for (int read; (read = in.read(buffer)) != -1;) {
                    seen += read;
                    if (seen > bytes) throw new IOException("源文件 在读取期间发生变化，原文件已保留。");
                    now.update(buffer, 0, read);
                }
            }
            same(before, source.stat());
            if (seen != bytes || !Arrays.equals(hash, now.digest())) {
                throw new IOException("源文件 在读取期间发生变化，原文件已保留。");
            }
        }
    }

    /**
     * For a file shorter than two bytes, read returns -1, which fails the header test and sends
     * the file down the ZIP path.
     */
    static void extractGame(File source, File destination, long privateBytes,
                            File cache) throws IOException {
        int one;
        int two;
        try (InputStream in = new FileInputStream(source)) {
            one = in.read();
            two = in.read();
        }
        // An "MZ" header marks a Windows installer executable rather than a ZIP.
        if (one == 'M' && two == 'Z') {
            InnoArchive.extract(source, destination, privateBytes, cache);
        } else {
            extract(source, destination, privateBytes);
        }
    }

    /**
     * Runs in two passes: the first validates every entry and totals the sizes without writing
     * anything, and the second writes and verifies each file.
     */
    static void extract(File zipFile, File destination, long privateBytes) throws IOException {
        ZipStructure.validate(zipFile, MAX_ENTRIES);
        mkdir(destination);
        // CP437 decodes names that lack the UTF-8 flag; a name that cannot be decoded raises
        // IllegalArgumentException, which is converted at the end.
        try (ZipFile zip = new ZipFile(zipFile, Charset.forName("CP437"))) {
            // Keeps the entries in archive order for the write pass.
            LinkedHashMap<String, ZipEntry> entries = new LinkedHashMap<>();
            // nodes maps the key of every path prefix to whether that prefix is a file; names maps
            // the same key to the first exact spelling seen, and fullKeys holds the keys of whole
            // entry paths.
            Map<String, Boolean> nodes = new HashMap<>();
            Map<String, String> names = new HashMap<>();
            Set<String> fullKeys = new HashSet<>();
            long required = privateBytes;
            int seen = 0;
            Enumeration<? extends ZipEntry> all = zip.entries();
            while (all.hasMoreElements()) {
                ZipEntry item = all.nextElement();
                if (++seen > MAX_ENTRIES) throw new IOException("ZIP 文件数量超出限制。");
                String normalized = path(item.getName());
                // Duplicate keys are rejected, so "A.txt" followed by "a.txt", which would
                // overwrite each other on a case-insensitive disk, fails here.
                if (!fullKeys.add(key(normalized))) {
                    throw new IOException("ZIP 存在重复或大小写冲突路径。");
                }
                // Example: the file "data/x" marks the key "data/x" as a leaf, and a later
                // "data/x/y" reaches that prefix as a non-leaf, so it conflicts; likewise "Data/a"
                // then "data/b" store the spellings "Data" and "data" under one key, and that also
                // fails.
                String[] levels = normalized.split("/");
                String prefix = "";
                for (int depth = 0; depth < levels.length; depth++) {
                    prefix += (depth == 0 ? "" : "/") + levels[depth];
                    String nodeKey = key(prefix);
                    // Only the last segment of a non-directory entry is a leaf; a directory entry
                    // such as "d/" keeps its last segment as a directory node.
                    boolean leaf = depth >= levels.length - 1 && !item.isDirectory();
                    if (nodes.containsKey(nodeKey) && nodes.get(nodeKey) != leaf) {
                        throw new IOException("ZIP 文件与目录路径冲突。");
                    }
                    if (names.containsKey(nodeKey) && !names.get(nodeKey).equals(prefix)) {
                        throw new IOException("ZIP 路径存在大小写或字符归一化冲突。");
                    }
                    nodes.put(nodeKey, leaf);
                    names.put(nodeKey, prefix);
                }
                if (!item.isDirectory()) {
                    // An unknown size or CRC of -1 is refused because the write pass needs both
                    // for its exact checks.
                    if (item.getSize() < 0 || item.getSize() > MAX_FILE || item.getCrc() < 0) {
                        throw new IOException("ZIP 文件长度或校验信息无效。");
                    }
                    // Checks before adding so the running total cannot overflow past
                    // Long.MAX_VALUE.
                    if (Long.MAX_VALUE - required < item.getSize()) {
                        throw new IOException("ZIP 解压大小异常。");
                    }
                    required += item.getSize();
                }
                entries.put(normalized, item);
            }
            // One up-front check for the whole extraction plus privateBytes, so a package that
            // cannot fit fails before any file is written.
            space(destination, required);
            byte[] buffer = new byte[128 * 1024];
            for (Map.Entry<String, ZipEntry> pair : entries.entrySet()) {
                File target = new File(destination, pair.getKey());
                ZipEntry item = pair.getValue();
                if (item.isDirectory()) {
                    mkdir(target);
                    continue;
                }
                mkdir(target.getParentFile());
                MessageDigest hash = sha();
                CRC32 checksum = new CRC32();
                try (InputStream in = zip.getInputStream(item)) {
                    long copied = 0;
                    try (OutputStream out = Files.newOutputStream(target.toPath(),
                            StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                        for (int read; (read = in.read(buffer)) != -1;) {
                            copied += read;
                            // A stream that inflates past the declared size fails at the first
                            // extra chunk instead of filling the disk.
                            if (copied > item.getSize()) {
                                throw new IOException("ZIP 解压长度超出声明值。");
                            }
                            space(destination, read);
                            out.write(buffer, 0, read);
                            hash.update(buffer, 0, read);
                            checksum.update(buffer, 0, read);
                        }
                    }
                    // After the flush, the byte count, the CRC32 and a fresh SHA-256 of the file
                    // on disk must all match before the next entry is written.
                    syncFile(target);
                    if (copied != item.getSize() || checksum.getValue() != item.getCrc()
                            || !Arrays.equals(hash.digest(), digest(target))) {
                        throw new IOException("ZIP 内容校验失败，未替换现有文件。");
                    }
                }
            }
        } catch (IllegalArgumentException e) {
            // A name that cannot be decoded becomes an IOException like every other archive fault.
            throw new IOException("ZIP 文件名编码无效。", e);
        }
    }

    /**
     * Callback for one regular file, given its path relative to the walk root with '/' separators
     * and its attributes.
     */
    interface Visit {
        void file(File real, String relative, BasicFileAttributes attributes) throws IOException;
    }

    /**
     * Links are not followed, so a link reaches visitFile as a non-regular entry and fails; at
     * depth 65 a directory is also passed to visitFile and fails the same way, so deeper trees are
     * rejected.
     */
    static void walk(File root, Visit visitor) throws IOException {
        assertTreePath(root);
        // A missing root visits nothing, so size returns 0 for it.
        if (!root.exists()) return;
        // A one-element array lets the anonymous visitor update the count; directories, the root
        // included, and files share one counter.
        int[] count = {0};
        Files.walkFileTree(root.toPath(), EnumSet.noneOf(FileVisitOption.class),
                65, new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes a)
                            throws IOException {
                        if (++count[0] > MAX_ENTRIES) throw new IOException("文件数量超出限制。");
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFile(Path item, BasicFileAttributes a)
                            throws IOException {
                        if (++count[0] > MAX_ENTRIES || !a.isRegularFile()
                                || a.isSymbolicLink() || a.size() > MAX_FILE) {
                            throw new IOException("目录含不支持的文件类型或过大的文件。");
                        }
                        visitor.file(item.toFile(), root.toPath().relativize(item)
                                .toString().replace(File.separatorChar, '/'), a);
                        return FileVisitResult.CONTINUE;
                    }
                });
    }

    /**
     * Sums the file sizes from walk; addExact throws ArithmeticException on overflow rather than
     * wrapping.
     */
    static long size(File root) throws IOException {
        long[] total = {0};
        walk(root, (file, path, a) -> total[0] = Math.addExact(total[0], a.size()));
        return total[0];
    }

    /**
     * Checks space for the whole source, recreates every directory first so that empty ones are
     * kept too, then copies the files through walk, which rejects links and non-regular files.
     */
    static void copyTree(File from, File to) throws IOException {
        mkdir(to);
        space(to, size(from));
        if (from.exists()) {
            Files.walkFileTree(from.toPath(), EnumSet.noneOf(FileVisitOption.class),
                    65, new SimpleFileVisitor<Path>() {
                        @Override
                        public FileVisitResult preVisitDirectory(Path directory, BasicFileAttributes a)
                                throws IOException {
                            mkdir(new File(to, from.toPath().relativize(directory).toString()));
                            return FileVisitResult.CONTINUE;
                        }
                    });
        }
        walk(from, (file, path, a) -> {
            File target = new File(to, path);
            mkdir(target.getParentFile());
            MessageDigest hash = sha();
            long copied = 0;
            try (InputStream in = new BufferedInputStream(new FileInputStream(file));
                 OutputStream out = Files.newOutputStream(target.toPath(),
                         StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
                byte[] buffer = new byte[128 * 1024];
                for (int read; (read = in.read(buffer)) != -1;) {
                    copied += read;
                    // A source that grows past the size seen when the walk visited it fails at
                    // once.
                    if (copied > a.size()) throw new IOException("本机文件在复制期间发生变化。");
                    space(to, read);
                    out.write(buffer, 0, read);
                    hash.update(buffer, 0, read);
                }
            }
            syncFile(target);
            // After the copy, the source path is checked for links again and its attributes are
            // read without following links; size and modification time must be unchanged, and the
            // source, the target and the bytes written must share one SHA-256.
            assertTreePath(file);
            BasicFileAttributes actual = Files.readAttributes(file.toPath(),
                    BasicFileAttributes.class, LinkOption.NOFOLLOW_LINKS);
            byte[] expected = hash.digest();
            if (copied != a.size()
                    || actual.size() != a.size()
                    || !actual.lastModifiedTime().equals(a.lastModifiedTime())
                    || !Arrays.equals(expected, digest(target))
                    || !Arrays.equals(expected, digest(file))) {
                throw new IOException("本机文件复制校验失败。");
            }
        });
    }

    /**
     * Opened in "rw" mode to get a descriptor whose sync forces the file's data to storage.
     */
    static void syncFile(File target) throws IOException {
        try (RandomAccessFile file = new RandomAccessFile(target, "rw")) {
            file.getFD().sync();
        }
    }

    /**
     * Best-effort flush of directory entries; some platforms cannot open or force a directory, so
     * failures are ignored.
     */
    static void syncDirectory(File directory) {
        try (FileChannel channel = FileChannel.open(directory.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException ignored) {
        }
    }

    /**
     * Directories are synced in post-order, so each one is flushed after all of its contents; any
     * error from the walk is rethrown.
     */
    static void sealDirectories(File root) throws IOException {
        assertTreePath(root);
        Files.walkFileTree(root.toPath(), new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult postVisitDirectory(Path directory, IOException error)
                    throws IOException {
                if (error != null) throw error;
                syncDirectory(directory.toFile());
                return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * Refuses to replace an existing target; ATOMIC_MOVE throws instead of falling back to copy
     * and delete, for example across file systems, and both parents are then synced so the rename
     * persists.
     */
    static void move(File from, File to) throws IOException {
        assertTreePath(from); assertTreePath(to); mkdir(to.getParentFile());
        if (to.exists()) {
            throw new IOException("事务目标已存在，未覆盖原文件。");
        }
        Files.move(from.toPath(), to.toPath(), StandardCopyOption.ATOMIC_MOVE);
        syncDirectory(from.getParentFile());
        syncDirectory(to.getParentFile());
    }

    /**
     * Deletes target and everything under it, but only inside the transaction root and never the
     * root itself; a missing target returns quietly.
     */
    static void deleteOwned(File transactionRoot, File target) throws IOException {
        assertTreePath(transactionRoot);
        assertTreePath(target);
        Path root = transactionRoot.toPath().toAbsolutePath().normalize();
        Path owned = target.toPath().toAbsolutePath().normalize();
        // Path.startsWith compares whole components, so "/t/rootX" is not treated as inside
        // "/t/root".
        if (owned.equals(root) || !owned.startsWith(root)) {
            throw new IOException("清理路径超出事务目录。");
        }
        if (!Files.exists(owned, LinkOption.NOFOLLOW_LINKS)) return;
        // The default walk does not follow links, so a link inside the tree is deleted as an entry
        // rather than followed, and each directory is removed only after its children.
        Files.walkFileTree(owned, new SimpleFileVisitor<Path>() {
            @Override
            public FileVisitResult visitFile(Path path, BasicFileAttributes attributes) throws IOException {
                Files.delete(path); return FileVisitResult.CONTINUE;
            }

            @Override
            public FileVisitResult postVisitDirectory(Path path, IOException error) throws IOException {
                if (error != null) throw error;
                Files.delete(path); return FileVisitResult.CONTINUE;
            }
        });
    }

    /**
     * descriptor.xml, capped at 16 MiB, must parse with the expected root; its compressed field
     * decides whether the body is checked as campaign.xml or as campaign.zip.
     */
    static void validSave(File folder) throws IOException {
        boolean compressed = xml(new File(folder, "descriptor.xml"), "SaveGameData",
                "com.fs.starfarer.campaign.save.SaveGameData", 16L * 1024 * 1024)
                .compressed;
        if (!compressed) {
            xml(new File(folder, "campaign.xml"), "CampaignEngine",
                    "com.fs.starfarer.campaign.CampaignEngine", MAX_FILE);
            return;
        }

        File archive = new File(folder, "campaign.zip");
        assertTreePath(archive);
        if (!archive.isFile() || archive.length() > MAX_FILE) {
            throw new IOException("压缩存档正文缺失或过大。");
        }
        ZipStructure.validate(archive);
        try (ZipFile zip = new ZipFile(archive)) {
            ZipEntry entry = zip.getEntry("campaign.xml");
            // The archive must hold exactly one non-empty campaign.xml entry with a known size and
            // CRC.
            if (zip.size() != 1 || entry == null || entry.isDirectory()
                    || entry.getSize() <= 0 || entry.getSize() > MAX_FILE
                    || entry.getCrc() < 0) {
                throw new IOException("压缩存档应只包含 campaign.xml。");
            }
            CRC32 checksum = new CRC32();
            long[] read = {0};
            // Counts and checksums bytes as the parser pulls them, failing once the declared size
            // is passed, so parsing and integrity checking happen in a single read.
            try (InputStream input = new FilterInputStream(zip.getInputStream(entry)) {
                @Override
                public int read() throws IOException {
                    int value = super.read();
                    if (value >= 0) {
                        read[0]++;
                        checksum.update(value);
                        check();
                    }
                    return value;
                }

                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    // Reads from the wrapped stream directly, so bytes are counted only here and
                    // not also in the single-byte read.
                    int count = in.read(buffer, offset, length);
                    if (count > 0) {
                        read[0] += count;
                        checksum.update(buffer, offset, count);
                        check();
                    }
                    return count;
                }

                private void check() throws IOException {
                    if (read[0] > entry.getSize()) {
                        throw new IOException("压缩存档正文大小异常。");
                    }
                }
            }) {
                parseXml(input, "CampaignEngine",
                        "com.fs.starfarer.campaign.CampaignEngine");
            }
            // After parsing, the bytes the parser consumed must equal the declared size and CRC.
            if (read[0] != entry.getSize() || checksum.getValue() != entry.getCrc()) {
                throw new IOException("压缩存档正文校验失败。");
            }
        }
    }

    /**
     * Only checks that either body file exists; validSave does the real checking.
     */
    static boolean hasSavePayload(File folder) {
        return new File(folder, "campaign.xml").isFile()
                || new File(folder, "campaign.zip").isFile();
    }

    /**
     * Requires a regular file between 8 bytes and maximum, then parses it; any failure is rethrown
     * with the file name in the message.
     */
    private static XmlInfo xml(File file, String root, String oldRoot, long maximum)
            throws IOException {
        assertTreePath(file);
        if (!file.isFile() || file.length() < 8 || file.length() > maximum) {
            throw new IOException("存档缺少有效的 " + file.getName() + "。");
        }
        try (InputStream input = new BufferedInputStream(new FileInputStream(file))) {
            return parseXml(input, root, oldRoot);
        } catch (Exception e) {
            throw new IOException("存档 " + file.getName() + " 结构无效或已损坏。", e);
        }
    }

    /**
     * Parses with a non-namespace SAX reader that has external entities disabled, rejects any DTD
     * or entity resolution, and treats recoverable errors as fatal; returns the compressed flag it
     * found.
     */
    private static XmlInfo parseXml(InputStream stream, String root, String oldRoot)
            throws IOException {
        try {
            SAXParserFactory factory = SAXParserFactory.newInstance();
            factory.setNamespaceAware(false);
            XMLReader reader = factory.newSAXParser().getXMLReader();
            reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
            reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            XmlInfo info = new XmlInfo();
            DefaultHandler handler = new DefaultHandler() {
                // depth tracks the current element, and children counts the root's direct
                // children.
                int depth = 0, children = 0; boolean rootSeen = false, version = false;
                String directField = ""; StringBuilder value = new StringBuilder();
                @Override
                public void startElement(String uri, String local, String q, Attributes a)
                        throws SAXException {
                    // Only the first element is checked against the two accepted root names.
                    if (!rootSeen && !q.equals(root) && !q.equals(oldRoot)) throw new SAXException("不匹配的存档根节点。");
                    rootSeen = true; if (++depth > 512) throw new SAXException("存档 XML 层级过深。");
                    // Depth 2 is a direct child of the root; its name is recorded and its text
                    // buffer reset.
                    if (depth == 2) {
                        children++; directField = q; value.setLength(0);
                    }
                }

                @Override
                public void characters(char[] data, int offset, int length) throws SAXException {
                    // Collects text only for the two fields of interest, capped at 256 characters
                    // per field.
                    if (depth == 2 && (directField.equals("saveFileVersion")
                            || directField.equals("compressed"))) {
                        if (value.length() + length > 256) throw new SAXException("存档描述字段过长。");
                        value.append(data, offset, length);
                    }
                }

                @Override public void endElement(String uri, String local, String q) {
                    if (depth == 2) {
                        if (directField.equals("saveFileVersion")) {
                            // saveFileVersion counts as present when its text is not blank after
                            // trimming.
                            version = !value.toString().trim().isEmpty();
                        }
                        if (directField.equals("compressed")) {
                            // Only the exact trimmed text "true" sets the flag, so "TRUE" or "1"
                            // read as uncompressed.
                            info.compressed = value.toString().trim().equals("true");
                        }
                    }
                    depth--;
                }

                @Override public void endDocument() throws SAXException {
                    // When the expected root is SaveGameData, a non-blank saveFileVersion is
                    // required even if the document used the alternate root name.
                    if (!rootSeen || children == 0 || (root.equals("SaveGameData") && !version)) {
                        throw new SAXException("存档缺少必要的结构字段。");
                    }
                }
                @Override public InputSource resolveEntity(String p, String s) throws SAXException { throw new SAXException("不允许外部实体。"); }
                @Override public void fatalError(SAXParseException e) throws SAXException { throw e; }
                @Override public void error(SAXParseException e) throws SAXException { throw e; }
            };
            reader.setContentHandler(handler);
            reader.setEntityResolver(handler);
            reader.setErrorHandler(handler);
            // The lexical handler receives startDTD, so any DOCTYPE aborts the parse.
            reader.setProperty("http://xml.org/sax/properties/lexical-handler", new DefaultHandler2() {
                @Override
                public void startDTD(String name, String publicId, String systemId)
                        throws SAXException {
                    throw new SAXException("存档不允许 DTD。");
                }
            });
            reader.parse(new InputSource(stream));
            return info;
        } catch (Exception e) {
            throw new IOException("存档 XML 结构无效或已损坏。", e);
        }
    }

    /**
     * Carries the compressed flag out of the handler to the caller.
     */
    private static final class XmlInfo {
        boolean compressed;
    }
}
