/*
 * Copies files packaged in the app's assets to a directory on disk and reads whole text files
 * back. Both public methods share one buffered copy loop and a quiet close helper. They report
 * failures through Logger instead of throwing: copyAsset simply returns, and readText returns
 * null. copyAsset reads AppState.applicationContext, so that must be set before it runs.
 */
package com.pelledor.baiyimei.storage;

import com.pelledor.baiyimei.AppState;
import com.pelledor.baiyimei.audio.Logger;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 文件工具：把 assets 中的文件复制到本地目录，读取文本文件
 */
public class AssetCopier {

    /**
     * 把 assets 中的 assetName 复制为 destDir + assetName；目标已存在且不覆盖时跳过
     */
    public static void copyAsset(String assetName, String destDir, boolean overwrite) {
        File dir = new File(destDir);
        File dest = new File(dir, assetName);
        // This check comes before any directory work, so an existing file is left untouched, with
        // no I/O, when overwrite is false.
        if (dest.exists() && !overwrite) {
            return;
        }
        if (!dir.exists() && !dir.mkdirs()) {
            Logger.error("无法创建目录：%s", destDir);
            return;
        }
        InputStream in = null;
        OutputStream out = null;
        try {
            in = AppState.applicationContext.getAssets().open(assetName);
            out = new FileOutputStream(dest);
            copy(in, out);
        } catch (IOException e) {
            Logger.error("复制文件 %s 出错：%s", assetName, e.toString());
            // 不留下不完整的文件，下次再复制
            if (out != null) {
                // Closing first releases the handle on the partial file before it is deleted; out
                // is then nulled so the finally block does not try to close it a second time.
                close(out);
                out = null;
                dest.delete();
            }
        } finally {
            close(in);
            close(out);
        }
    }

    /**
     * 读取文本文件（UTF-8）的全部内容；文件不存在或读取失败时返回 null
     */
    public static String readText(String path) {
        File file = new File(path);
        if (!file.isFile()) {
            return null;
        }
        InputStream in = null;
        try {
            in = new FileInputStream(file);
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            copy(in, out);
            // All bytes are gathered before decoding, so a multi-byte UTF-8 character split across
            // two reads still decodes correctly.
            return out.toString("UTF-8");
        } catch (IOException e) {
            Logger.error("读取文件 %s 出错：%s", path, e.toString());
            return null;
        } finally {
            close(in);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        // Writes only the n bytes actually read, because the last read usually fills just part of
        // the 8192-byte buffer.
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private static void close(Closeable c) {
        if (c != null) {
            // Close errors are swallowed so that cleanup in a finally block never hides the
            // method's own result or exception.
            try {
                c.close();
            } catch (IOException ignored) {
            }
        }
    }
}
