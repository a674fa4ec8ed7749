/*
 * Extracts exactly one content URI from a document picker result Intent, taking it from the data
 * field, the clip data, or both when they agree, and reports every problem as an IOException
 * carrying a user-facing message.
 */
package org.ixnedex.port;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import java.io.IOException;

/** Validates document picker output. */
public final class SelectedDocument {
    private SelectedDocument() {}

    /**
     * Runtime exceptions from the Intent or Uri calls are rewrapped, so callers only handle
     * IOException.
     */
    public static Uri singleUri(Intent result) throws IOException {
        try {
            return readSingleUri(result);
        } catch (RuntimeException error) {
            throw new IOException("文件选择器返回的信息无法读取，请重新选择。", error);
        }
    }

    private static Uri readSingleUri(Intent result) throws IOException {
        if (result == null) throw new IOException("文件选择器未返回文件，请重新选择。");
        Uri selected = result.getData();
        ClipData clip = result.getClipData();
        // Each clip item must be non-null and equal to the data URI and to every earlier item; a
        // clip that repeats one URI still passes.
        if (clip != null) {
            for (int i = 0; i < clip.getItemCount(); i++) {
                Uri item = clip.getItemAt(i).getUri();
                if (item == null) throw new IOException("文件选择器返回了无法读取的项目，请重新选择一个文件。");
                if (selected != null && !selected.equals(item)) {
                    throw new IOException("请每次只选择一个文件或文件夹；批量 Mod 请先打包为一个 ZIP。");
                }
                selected = item;
            }
        }
        if (selected == null) throw new IOException("文件选择器未返回文件地址，请重新选择。");
        if (!"content".equals(selected.getScheme()) || selected.getAuthority() == null
                || selected.getAuthority().isEmpty()) {
            throw new IOException("文件选择器未提供可授权读取的文件，请换用系统文件选择器重试。");
        }
        return selected;
    }

    public static final class Result {
        public final int request;
        public final Uri uri;

        public Result(int request, Uri uri) {
            this.request = request;
            this.uri = uri;
        }

        /**
         * Equal when request codes match and the URIs are equal; this result's uri must be
         * non-null.
         */
        public boolean same(Result other) {
            return other != null && request == other.request && uri.equals(other.uri);
        }
    }
}
