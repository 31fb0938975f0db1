/*
 * Copies one bundled asset to a directory on disk in a single call, streaming it in 1 KB chunks
 * and reporting the outcome as a boolean rather than an exception.
 */
package com.teltenex.compass.altitude;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 把 assets 中的文件复制到磁盘。
 */
public class AssetCopier {

    /**
     * 把指定的 asset 复制到 {@code filepath/filename}，目录不存在时会创建。
     * 每次调用都会重写目标文件。
     */
    public static boolean copyAssetFile(final Context context,
                                        final String filepath,
                                        final String filename) throws IOException {
        String copyFileName = filename;
        // The target path is plain string concatenation, so filepath needs a trailing separator:
        // "/data/x/" plus "a.db" gives "/data/x/a.db", while "/data/x" would give "/data/xa.db".
        String assetPath = filepath + copyFileName;
        // Make the directories if they don't exist
        File file = new File(filepath);
        try {
            if (file.exists() == false) {
                file.mkdirs();
            }
            // Copy the asset
            file = new File(assetPath);
            // An existing file is deleted first and FileOutputStream creates it again, so the
            // target ends up holding only the freshly copied bytes.
            if (file.exists() == false) {
                file.createNewFile();
            } else {
                file.delete();
            }
            InputStream inputStream = context.getAssets().open(filename);
            OutputStream outputStream = new FileOutputStream(assetPath);
            int length;
            byte[] bytes = new byte[1024];

            while ((length = inputStream.read(bytes)) > 0) {
                outputStream.write(bytes, 0, length);
            }

            outputStream.flush();
            outputStream.close();
            inputStream.close();
            return true;

        } catch (Exception e) {
            return false;
        }

    }
}
