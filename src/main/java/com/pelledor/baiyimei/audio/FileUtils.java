/*
 * Turns a picked image's path string into a filesystem path. File URIs are cut down to their path,
 * content URIs are resolved through the media store's data column, and anything else passes
 * through unchanged.
 */
package com.pelledor.baiyimei.audio;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * 把选图得到的路径转成文件路径
 */
public class FileUtils {

    /**
     * content:// 查媒体库的文件路径，file:// 取其路径，普通路径原样返回；查不到时返回原字符串
     */
    public static String resolvePath(String path, Context context) {
        if (path == null) {
            return null;
        }
        if (path.startsWith("file://")) {
            return Uri.parse(path).getPath();
        }
        if (path.startsWith("content://")) {
            Cursor cursor = context.getContentResolver().query(Uri.parse(path),
                    new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        String file = cursor.getString(0);
                        if (file != null) {
                            return file;
                        }
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return path;
    }
}
