/*
 * Builds SSINNO1 streams by hand and feeds them to InnoArchive.decode. A consistent stream must be
 * written under the target folder, and each inconsistent one must be refused with an IOException.
 * As built here, a stream holds the ASCII magic line, a header file count, the total bytes, the
 * name count and the data length, then each name as a length-prefixed UTF-8 string, the data once,
 * and finally a trailer of marker, zero, name count and byte count.
 */
package org.ixnedex.port;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The helper's stream as InnoArchive.decode checks it before the game is taken in. */
public class InnoArchiveTest {
    @Rule public TemporaryFolder temp = new TemporaryFolder();

    private static final byte[] DATA = "payload".getBytes(StandardCharsets.UTF_8);

    /** One record of DATA under the given names, with the header's and trailer's counts given. */
    private static byte[] stream(String[] names, int marker, int headerFiles, long trailerBytes, boolean extra)
            throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write("SSINNO1\n".getBytes(StandardCharsets.US_ASCII));
        out.writeInt(headerFiles);
        out.writeLong((long) DATA.length * names.length);
        out.writeInt(names.length);
        out.writeLong(DATA.length);
        for (String name : names) {
            byte[] encoded = name.getBytes(StandardCharsets.UTF_8);
            out.writeInt(encoded.length);
            out.write(encoded);
        }
        out.write(DATA);
        out.writeInt(marker);
        out.writeInt(0);
        out.writeInt(names.length);
        out.writeLong(trailerBytes);
        if (extra) out.write(0);
        return bytes.toByteArray();
    }

    @Test
    public void linkedNamesAreWrittenOnceEachAndStreamsThatDisagreeAreRefused() throws Exception {
        String[] two = {"app/core/a.txt", "app/core/copy/a.txt"};
        File root = temp.newFolder("ok");
        // With two names, the header and trailer must count 2 files and 2 times 7 bytes. Both
        // paths then get the same payload.
        InnoArchive.decode(new ByteArrayInputStream(stream(two, 0x534F4B31, 2, 2L * DATA.length, false)), root, 0);
        for (String name : two) assertArrayEquals(DATA, Files.readAllBytes(new File(root, name).toPath()));

        byte[][] refused = {
            stream(two, 0x534F4B30, 2, 2L * DATA.length, false),         // broken content marker
            stream(two, 0x534F4B31, 3, 2L * DATA.length, false),         // header counts a missing file
            stream(two, 0x534F4B31, 2, DATA.length, false),              // trailer disagrees
            stream(two, 0x534F4B31, 2, 2L * DATA.length, true),          // data after the trailer
            stream(new String[] {"app/../../escape.txt"}, 0x534F4B31, 1, DATA.length, false),
            stream(new String[] {"app/A.txt", "app/a.txt"}, 0x534F4B31, 2, 2L * DATA.length, false),
        };
        for (int i = 0; i < refused.length; i++) {
            File target = temp.newFolder("refused" + i);
            try {
                InnoArchive.decode(new ByteArrayInputStream(refused[i]), target, 0);
                fail("stream " + i + " was taken");
            } catch (IOException expected) {
                // refused
            }
        }
        // The .. case must not have written outside its target folder.
        assertFalse(new File(temp.getRoot(), "escape.txt").exists());
        // The case-clash stream is refused before any file is written, so its folder stays empty.
        assertEquals(0, new File(temp.getRoot(), "refused5").list().length);
    }
}
