/*
 * Grants exclusive use of a lock file both within this process, through a shared set of canonical
 * paths, and across processes, through an OS file lock. acquire fails with an IOException when
 * either one is taken, and close undoes both.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.util.HashSet;
import java.util.Set;

public final class GameStorageLock implements AutoCloseable {
    /**
     * Guarded by the class monitor. It is needed because a second lock on the same file within one
     * process throws OverlappingFileLockException instead of returning null.
     */
    private static final Set<String> HELD_PATHS = new HashSet<>();
    private final RandomAccessFile file;
    private final FileLock lock;
    private final String path;
    private boolean closed;

    private GameStorageLock(RandomAccessFile file, FileLock lock, String path) {
        this.file = file;
        this.lock = lock;
        this.path = path;
    }

    /** canonical path 本进程限重入；同时尝试 OS 进程级独占锁。 */
    public static synchronized GameStorageLock acquire(File lockFile) throws IOException {
        String canonical = lockFile.getCanonicalPath();
        if (HELD_PATHS.contains(canonical)) throw new IOException("已有文件任务正在进行，请稍后重试。");
        File parent = lockFile.getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) throw new IOException("无法创建文件任务锁。");
        RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
        try {
            FileLock newLock = raf.getChannel().tryLock();
            // tryLock returns null when another process holds the lock.
            if (newLock == null) throw new IOException("游戏正在运行或另一个文件任务尚未完成，请先退出游戏或稍后重试。");
            // 取得锁后才登记重入状态。
            HELD_PATHS.add(canonical);
            return new GameStorageLock(raf, newLock, canonical);
        } catch (OverlappingFileLockException error) {
            raf.close();
            throw new IOException("已有文件任务正在进行，请稍后重试。", error);
        } catch (IOException | RuntimeException error) {
            // The file handle is closed on IO and runtime failures so the descriptor is not kept
            // open.
            raf.close();
            throw error;
        }
    }

    @Override
    public void close() throws IOException {
        synchronized (GameStorageLock.class) {
            if (closed) return;
            try {
                if (lock.isValid()) lock.release();
            } finally {
                try {
                    file.close();
                } finally {
                    // Marked closed and the path freed even if release or close throws, so the
                    // path can be acquired again.
                    closed = true;
                    HELD_PATHS.remove(path);
                }
            }
        }
    }
}
