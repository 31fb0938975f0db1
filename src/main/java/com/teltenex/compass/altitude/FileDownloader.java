/*
 * Synchronously downloads one URL into a file using default connection settings, returning true
 * only after the whole body has been written. Failures do not escape: each catch deletes the
 * partial file and returns false, and the finally block closes whichever streams were opened. It
 * blocks the calling thread for the entire transfer.
 */
package com.teltenex.compass.altitude;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * 文件下载器：把一个 URL 下载到 filePath + name，成功返回 true。
 */
public class FileDownloader {

    /**
     * 同步下载。
     */
    public static boolean downloadFile(final Context context, final String url,
                                       final String filePath, String name) {
        HttpURLConnection conn = null;
        FileOutputStream fos = null;
        InputStream inputStream = null;
        File dir = new File(filePath);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // filePath + name is plain concatenation, so filePath needs a trailing separator.
        File file = new File(filePath + name);
        try {
            URL urls = new URL(url);
            conn = (HttpURLConnection) urls.openConnection();
            // A non-200 status returns false before the output stream is opened, so an existing
            // file at the path is left untouched.
            if (conn == null || conn.getResponseCode() != 200) {
                return false;
            }

            // Opening the stream truncates any earlier file at this path.
            fos = new FileOutputStream(file);
            byte[] buffer = new byte[4096];
            int size = 0;
            inputStream = conn.getInputStream();
            while ((size = inputStream.read(buffer)) > 0) {
                fos.write(buffer, 0, size);
            }
            fos.flush();
            fos.close();
            inputStream.close();

            return true;
        } catch (MalformedURLException e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        } catch (IOException e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        } catch (OutOfMemoryError memoryError) {
            memoryError.printStackTrace();
            if (file.exists()) {
                file.delete();
            }
        } finally {
            if (fos != null) {
                try {
                    fos.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }
}
