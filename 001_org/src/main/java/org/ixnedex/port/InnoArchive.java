/*
 * Extracts an installer's files by running a helper executable on the source file and decoding the
 * framed stream it writes to standard output into the game root. extract starts the process,
 * drains its error stream on a daemon thread and arms a 25-minute watchdog that kills the process
 * and sets a shared timeout flag, then hands standard output to decode. decode reads a header with
 * the file count and byte total, then one record per content blob with its link count, size,
 * names, bytes and a marker. It writes and verifies the first name, copies it to the rest, and
 * finally checks a trailer against the header and requires the stream to end.
 */
package org.ixnedex.port;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Extracts a self-contained, unencrypted Inno Setup payload streamed by a
 * helper process and verifies every written file.
 */
final class InnoArchive {
	/**
	 * Shared message for a bad header, a truncated stream or a nonzero helper exit.
	 */
	private static final String FAILURE = "EXE 提取失败：仅支持自包含、"
			+ "未加密的 Inno Setup 游戏安装包。文件损坏、分卷或其他安装格式"
			+ "请改用完整游戏 ZIP。";

	private InnoArchive() {}

	/**
	 * @param extractor helper executable that streams the installer's payload
	 *                  on its standard output.
	 */
	static void extract(File source, File gameRoot, long existingBytes,
											File extractor)
			throws IOException {
		if (extractor == null || !extractor.isFile() || !extractor.canExecute()) {
			throw new IOException("当前安装未包含 EXE 提取组件，请更新启动器"
					+ "或选择游戏 ZIP。");
		}
		GameFiles.assertTreePath(extractor);
		GameFiles.assertTreePath(source);
		// Set only by the watchdog, so a failure caused by its kill can be reported as a timeout
		// rather than as bad data.
		AtomicBoolean timeout = new AtomicBoolean();
		Process process = new ProcessBuilder(
				extractor.getAbsolutePath(), source.getAbsolutePath()).start();
		Thread watchdog = null;
		try {
			// Draining the error stream keeps the helper from stalling on a full error pipe while
			// standard output is being read.
			Thread errors = new Thread(() -> {
				try (InputStream stream = process.getErrorStream()) {
					byte[] ignored = new byte[4096];
					while (stream.read(ignored) != -1) {
						// Helper diagnostics are discarded.
					}
				} catch (IOException expected) {
					// The process status carries the error.
				}
			}, "inno-errors");
			errors.setDaemon(true);
			errors.start();
			watchdog = new Thread(() -> {
				try {
					// When the deadline passes, the forced kill ends the helper's output, so the
					// blocked decode call fails or returns.
					if (!process.waitFor(25, TimeUnit.MINUTES)) {
						timeout.set(true);
						process.destroyForcibly();
					}
				} catch (InterruptedException canceled) {
					Thread.currentThread().interrupt();
				}
			}, "inno-deadline");
			watchdog.setDaemon(true);
			watchdog.start();
			try (InputStream stdout = process.getInputStream()) {
				process.getOutputStream().close();
				decode(stdout, gameRoot, existingBytes);
				// The exit status is checked only after decode has consumed the whole stream.
				if (process.waitFor() != 0) throw new IOException(FAILURE);
				if (timeout.get()) throw new IOException("EXE 提取超时，"
						+ "原游戏保持不变。请改用游戏 ZIP。");
			}
		} catch (IOException failed) {
			// A kill by the watchdog usually surfaces as a read error here, so the flag relabels
			// it as a timeout.
			if (timeout.get()) {
				throw new IOException("EXE 提取超时，"
						+ "原游戏保持不变。请改用游戏 ZIP。", failed);
			}
			throw failed;
		} catch (InterruptedException canceled) {
			Thread.currentThread().interrupt();
			throw new IOException("EXE 提取已中止，原文件保留。", canceled);
		} finally {
			// Runs even after a clean exit, and interrupting the watchdog ends its wait.
			process.destroyForcibly();
			if (watchdog != null) watchdog.interrupt();
		}
	}

	static void decode(InputStream raw, File root, long existingBytes)
			throws IOException {
		DataInputStream input = new DataInputStream(
				new BufferedInputStream(raw, 128 * 1024));
		try {
			byte[] magic = new byte[8];
			input.readFully(magic);
			if (!Arrays.equals(magic, "SSINNO1\n".getBytes(StandardCharsets.US_ASCII))) {
				throw new IOException(FAILURE);
			}
			int total = input.readInt();
			long totalBytes = input.readLong();
			// The header's bounds are checked before anything is created, and the existingBytes
			// test keeps totalBytes + existingBytes from overflowing in the space call below.
			if (total <= 0 || total > 300000
					|| totalBytes < 0 || totalBytes > MAX_TOTAL
					|| existingBytes < 0 || existingBytes > Long.MAX_VALUE - totalBytes) {
				throw new IOException("EXE 文件数量或解压大小超出限制。");
			}
			GameFiles.mkdir(root);
			GameFiles.space(root, totalBytes + existingBytes);
			// planned maps each path prefix's GameFiles.key to whether it is a directory, and
			// plannedPaths maps it to the exact spelling first seen, so two spellings with the
			// same key are rejected.
			Map<String, Boolean> planned = new HashMap<>();
			Map<String, String> plannedPaths = new HashMap<>();
			Set<String> files = new HashSet<>();
			byte[] buffer = new byte[128 * 1024];
			long actualBytes = 0, metadata = 0;
			int actualFiles = 0;
			for (;;) {
				int linked = input.readInt();
				// A link count of zero ends the records, and the trailer follows.
				if (linked == 0) break;
				long size = input.readLong();
				if (linked < 0 || linked > 4096 || linked > total - actualFiles
						|| size < 0 || size > 16L * 1024 * 1024 * 1024
						|| size > (totalBytes - actualBytes) / linked) {
					throw new IOException("EXE 内容长度与目录信息不一致。");
				}
				List<File> targets = new ArrayList<>(linked);
				for (int i = 0; i < linked; i++) {
					int nameBytes = input.readInt();
					if (nameBytes <= 0 || nameBytes > 4096) {
						throw new IOException("EXE 文件名长度无效。");
					}
					metadata += nameBytes;
					if (metadata > 64L * 1024L * 1024L) {
						throw new IOException("EXE 路径目录过大。");
					}
					byte[] encoded = new byte[nameBytes];
					input.readFully(encoded);
					String name = StandardCharsets.UTF_8.newDecoder()
							.onMalformedInput(CodingErrorAction.REPORT)
							.onUnmappableCharacter(CodingErrorAction.REPORT)
							.decode(ByteBuffer.wrap(encoded)).toString();
					if (name.endsWith("/")) {
						throw new IOException("EXE 文件与目录类型冲突。");
					}
					String relative = GameFiles.path(name);
					if (!files.add(GameFiles.key(relative))) {
						throw new IOException("EXE 含重复或大小写冲突的文件。"
								+ "请使用已安装游戏的 ZIP。");
					}
					String[] parts = relative.split("/");
					String current = "";
					// For "a/b/c.txt" the keys a and a/b are planned as directories and a/b/c.txt
					// as a file, so an earlier file named "a" conflicts.
					for (int part = 0; part < parts.length; part++) {
						current += (part == 0 ? "" : "/") + parts[part];
						String key = GameFiles.key(current);
						boolean directory = part < parts.length - 1;
						Boolean old = planned.get(key);
						if (old != null && old != directory) {
							throw new IOException("EXE 文件与目录路径冲突。");
						}
						String oldPath = plannedPaths.get(key);
						if (oldPath != null && !oldPath.equals(current)) {
							throw new IOException("EXE 路径存在大小写或字符归一化冲突。");
						}
						planned.put(key, directory);
						plannedPaths.put(key, current);
						if (planned.size() > 300000) {
							throw new IOException("EXE 文件与目录总数超出限制。");
						}
					}
					File target = new File(root, relative);
					GameFiles.assertTreePath(target);
					targets.add(target);
				}
				File first = targets.get(0);
				GameFiles.mkdir(first.getParentFile());
				MessageDigest digest = GameFiles.sha();
				// CREATE_NEW makes the write fail if the target already exists.
				try (OutputStream output = Files.newOutputStream(first.toPath(),
						StandardOpenOption.CREATE_NEW, StandardOpenOption.WRITE)) {
					for (long remaining = size; remaining != 0;) {
						int chunk = input.read(buffer, 0,
								(int) Math.min(buffer.length, remaining));
						if (chunk < 0) throw new EOFException();
						// A zero-length read is retried; only -1 means the stream ended early.
						if (chunk == 0) continue;
						GameFiles.space(root, chunk);
						output.write(buffer, 0, chunk);
						digest.update(buffer, 0, chunk);
						remaining -= chunk;
					}
				}
				// Each file's content is followed by the "SOK1" marker.
				if (input.readInt() != 0x534F4B31) {
					throw new IOException("EXE 内容校验未通过，原游戏保持不变。");
				}
				// The file is synced, then read back and hashed, and that hash must equal the hash
				// of the bytes received.
				GameFiles.syncFile(first);
				byte[] expected = digest.digest();
				if (!Arrays.equals(expected, GameFiles.digest(first))) {
					throw new IOException("EXE 写入回读校验失败。");
				}
				// Every further name for the same content is a copy of the verified first file,
				// checked by length and hash.
				for (int i = 1; i < targets.size(); i++) {
					File copy = targets.get(i);
					GameFiles.mkdir(copy.getParentFile());
					GameFiles.space(root, size);
					Files.copy(first.toPath(), copy.toPath());
					GameFiles.syncFile(copy);
					if (copy.length() != size
							|| !Arrays.equals(expected, GameFiles.digest(copy))) {
						throw new IOException("EXE 副本校验失败。");
					}
				}
				actualFiles += linked;
				actualBytes += size * linked;
			}
			// The trailer repeats the count and byte total, both tallies must equal the header,
			// and input.read() must hit end of stream.
			if (input.readInt() != actualFiles || input.readLong() != actualBytes
					|| actualFiles != total || actualBytes != totalBytes
					|| input.read() != -1) {
				throw new IOException("EXE 提取结果不完整，原游戏保持不变。");
			}
		} catch (EOFException truncated) {
			throw new IOException(FAILURE, truncated);
		}
	}

	/** Upper bound for the total extracted size declared by the payload. */
	static final long MAX_TOTAL = 64L * 1024 * 1024 * 1024;
}
