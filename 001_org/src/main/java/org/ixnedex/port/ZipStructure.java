/*
 * Checks a ZIP archive's central directory layout without extracting anything, and throws
 * IOException for any layout it rejects. validate finds the end-of-central-directory record by
 * scanning backwards through the file's tail. If a ZIP64 locator sits just before that record, it
 * switches to the ZIP64 values. It then walks every central directory header, checking bounds,
 * signatures, encryption flags, disk numbers and Unix-style file types. Small helpers read
 * little-endian integers from byte buffers and build the error.
 */
package org.ixnedex.port;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

final class ZipStructure {
    /**
     * Each signature is compared against a little-endian readU32 of the first four bytes of its
     * record.
     */
    private static final long EOCD = 0x06054b50L;
    private static final long ZIP64_EOCD = 0x06064b50L;
    private static final long ZIP64_LOCATOR = 0x07064b50L;

    private ZipStructure() {}

    static void validate(File zipFile) throws IOException {
        // Applies a default cap of 100000 entries.
        validate(zipFile, 100000);
    }

    static void validate(File zipFile, int maximumEntries) throws IOException {
        if (maximumEntries <= 0) throw new IllegalArgumentException("Invalid ZIP entry limit");
        try (RandomAccessFile zip = new RandomAccessFile(zipFile, "r")) {
            long length = zip.length();
            if (length < 22) throw invalid("目录缺失");
            // The EOCD record is 22 bytes plus a comment of at most 0xffff bytes, so it must start
            // within the last 22 + 65535 bytes; a 100-byte file is read whole.
            int tailLength = (int) Math.min(length, 22 + 0xffffL);
            byte[] tail = new byte[tailLength];
            long tailOffset = length - tailLength;
            zip.seek(tailOffset);
            zip.readFully(tail);
            int offset = -1;
            // A candidate counts only if its comment length makes it end exactly at the file's
            // end; for example, a 10-byte comment requires the signature at tailLength - 32.
            for (int i = tailLength - 22; i >= 0; i--) {
                if (readU32(tail, i) == EOCD && i + 22 + readU16(tail, i + 20) == tailLength) {
                    offset = i;
                    break;
                }
            }
            if (offset < 0) throw invalid("目录缺失或文件尾损坏");

            long eocd = tailOffset + offset;
            // The disk fields at offsets 4 and 6 must both be zero.
            if (readU16(tail, offset + 4) != 0 || readU16(tail, offset + 6) != 0) {
                throw invalid("不支持分卷 ZIP");
            }
            // A field holding 0xffff or 0xffffffff is a placeholder whose real value lives in the
            // ZIP64 record.
            long entries = readU16(tail, offset + 10);
            long directorySize = readU32(tail, offset + 12);
            long directoryOffset = readU32(tail, offset + 16);
            long diskEntries = readU16(tail, offset + 8);

            // A ZIP64 locator, when present, is the 20 bytes directly before the EOCD.
            byte[] locator = eocd >= 20 ? read(zip, eocd - 20, 20) : null;
            if (locator != null && readU32(locator, 0) == ZIP64_LOCATOR) {
                if (readU32(locator, 4) != 0 || readU32(locator, 16) != 1) {
                    throw invalid("ZIP64 目录无效或为分卷压缩包");
                }
                long zip64 = readU64(locator, 8);
                // The 56-byte fixed ZIP64 record must end before the locator starts.
                if (zip64 > eocd - 20 - 56) throw invalid("ZIP64 目录越界");
                byte[] record = read(zip, zip64, 56);
                long recordSize = readU64(record, 4);
                // The stored size excludes the 12-byte signature and size prefix, so 44 is the
                // smallest valid value.
                if (readU32(record, 0) != ZIP64_EOCD || recordSize < 44 || recordSize > eocd - 20 - zip64 - 12) {
                    throw invalid("ZIP64 目录损坏");
                }
                if (readU32(record, 16) != 0 || readU32(record, 20) != 0) {
                    throw invalid("不支持分卷 ZIP");
                }
                long zip64Entries = readU64(record, 32);
                long zip64Size = readU64(record, 40);
                long zip64Offset = readU64(record, 48);
                // The entry count for this disk (offset 24) must equal the total (offset 32).
                if (readU64(record, 24) != zip64Entries) throw invalid("分卷文件项数量不一致");
                // Any classic field that is not the placeholder must match its ZIP64 counterpart.
                if ((entries != 0xffffL && entries != zip64Entries)
                        || (diskEntries != 0xffffL && diskEntries != zip64Entries)
                        || (directorySize != 0xffffffffL && directorySize != zip64Size)
                        || (directoryOffset != 0xffffffffL && directoryOffset != zip64Offset)) {
                    throw invalid("ZIP 与 ZIP64 目录不一致");
                }
                entries = zip64Entries;
                directorySize = zip64Size;
                directoryOffset = zip64Offset;
                // From here the directory must end before the ZIP64 record rather than before the
                // classic EOCD.
                eocd = zip64;
            } else if (directorySize == 0xffffffffL || directoryOffset == 0xffffffffL) {
                throw invalid("ZIP64 目录缺失");
            } else if (diskEntries != entries) {
                throw invalid("分卷文件项数量不一致");
            }

            if (entries > maximumEntries) throw invalid("文件项过多");
            // Every header is at least 46 bytes, so a 460-byte directory can hold at most 10
            // entries.
            if (directoryOffset > eocd || directorySize > eocd - directoryOffset || entries > directorySize / 46) {
                throw invalid("目录范围无效");
            }

            long cursor = directoryOffset;
            long end = directoryOffset + directorySize;
            for (long i = 0; i < entries; i++) {
                // Subtracting on the end side means end - 46 can go negative and still reject,
                // instead of overflowing cursor + 46.
                if (cursor > end - 46) throw invalid("目录文件项截断");
                byte[] record = read(zip, cursor, 46);
                if (readU32(record, 0) != 0x02014b50L) throw invalid("目录文件项损坏");
                int flags = readU16(record, 8);
                int nameLength = readU16(record, 28);
                int extraLength = readU16(record, 30);
                int commentLength = readU16(record, 32);
                long recordLength = 46L + nameLength + extraLength + commentLength;
                if (nameLength == 0 || recordLength > end - cursor) throw invalid("目录路径无效");
                // Bit 0 marks encryption and bit 6 marks strong encryption.
                if ((flags & 0x41) != 0) throw invalid("不支持加密 ZIP");
                int disk = readU16(record, 34);
                if (disk != 0 && disk != 0xffff) throw invalid("不支持分卷 ZIP");
                // The host system is the high byte of "version made by", and a Unix mode sits in
                // the top 16 bits of the external attributes, where 0x8000 is a regular file and
                // 0x4000 is a directory.
                int hostSystem = readU16(record, 4) >>> 8;
                int mode = (int) (readU32(record, 38) >>> 16) & 0xf000;
                long pathOffset = cursor + 46;
                // nameLength was already checked to be non-zero, so this reads the final byte of
                // the name.
                zip.seek(pathOffset + nameLength - 1L);
                boolean directory = zip.readUnsignedByte() == '/';
                if (hostSystem == 3 || hostSystem == 19) {
                    if (mode != 0 && mode != 0x8000 && mode != 0x4000) {
                        throw invalid("包含符号链接或特殊文件，请先解压并整理为普通文件夹");
                    }
                    if ((mode == 0x4000 && !directory) || (mode == 0x8000 && directory)) {
                        throw invalid("目录类型与路径不一致");
                    }
                }
                // 0x10 is the MS-DOS directory attribute bit.
                if ((readU32(record, 38) & 0x10L) != 0 && !directory) {
                    throw invalid("目录属性与路径不一致");
                }
                // A disk number of 0xffff means the real number is in the ZIP64 extra block,
                // header ID 1.
                if (disk == 0xffff) {
                    byte[] extra = read(zip, pathOffset + nameLength, extraLength);
                    int position = 0;
                    boolean zip64 = false;
                    while (position + 4 <= extra.length) {
                        int headerId = readU16(extra, position);
                        int dataSize = readU16(extra, position + 2);
                        int dataStart = position + 4;
                        // Each extra block's declared size must fit in the remaining extra bytes.
                        if (dataSize > extra.length - dataStart) throw invalid("ZIP64 扩展项损坏");
                        if (headerId == 1) {
                            // Skip the 64-bit sizes and offset present before the disk number.
                            int valueOffset = dataStart;
                            // These values appear in order: uncompressed size, compressed size,
                            // then local header offset, each only when its 32-bit field holds the
                            // placeholder. If just the two sizes do, the disk number starts at
                            // dataStart + 16.
                            if (readU32(record, 24) == 0xffffffffL) valueOffset += 8;
                            if (readU32(record, 20) == 0xffffffffL) valueOffset += 8;
                            if (readU32(record, 42) == 0xffffffffL) valueOffset += 8;
                            if (valueOffset > dataStart + dataSize - 4 || readU32(extra, valueOffset) != 0) {
                                throw invalid("不支持分卷 ZIP64");
                            }
                            zip64 = true;
                            break;
                        }
                        position = dataStart + dataSize;
                    }
                    if (!zip64) throw invalid("ZIP64 卷号缺失");
                }
                cursor += recordLength;
            }
            // Leftover bytes are accepted only as a digital signature record: a 4-byte signature,
            // a 2-byte size, then that many bytes. A size of 10 requires exactly 16 trailing
            // bytes.
            if (cursor != end) {
                long trailing = end - cursor;
                if (trailing < 6) throw invalid("目录尾部损坏");
                byte[] record = read(zip, cursor, 6);
                if (readU32(record, 0) != 0x05054b50L || readU16(record, 4) + 6L != trailing) {
                    throw invalid("目录含有未识别的数据");
                }
            }
        }
    }

    /**
     * readFully throws EOFException, an IOException, when fewer than length bytes remain.
     */
    private static byte[] read(RandomAccessFile file, long offset, int length) throws IOException {
        byte[] bytes = new byte[length];
        file.seek(offset);
        file.readFully(bytes);
        return bytes;
    }

    private static int readU16(byte[] bytes, int offset) {
        // Reads little-endian, so the lower-addressed byte is the low byte.
        return (bytes[offset] & 0xff) | ((bytes[offset + 1] & 0xff) << 8);
    }

    private static long readU32(byte[] bytes, int offset) {
        return readU16(bytes, offset) | ((long) readU16(bytes, offset + 2) << 16);
    }

    private static long readU64(byte[] bytes, int offset) throws IOException {
        long high = readU32(bytes, offset + 4);
        // Rejects values of 2^63 or more, so every result fits a non-negative long.
        if (high > Integer.MAX_VALUE) throw invalid("ZIP64 数值超出支持范围");
        return readU32(bytes, offset) | (high << 32);
    }

    /**
     * Returns rather than throws, so callers write throw invalid(...) and the compiler sees that
     * branch end.
     */
    private static IOException invalid(String reason) {
        return new IOException("ZIP 结构无效：" + reason + "；源文件未删除。");
    }
}
