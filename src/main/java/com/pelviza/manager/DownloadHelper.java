/*
 * download starts a background thread that streams url into a temporary file beside the apk,
 * checks the byte count against Content-Length, moves the file over the apk and only then writes
 * the flag file holding the version. Each failure logs and returns before the flag is written, and
 * the finally block deletes the temporary file and disconnects on every path.
 */
package com.pelviza.manager;

import android.content.Context;
import android.util.Log;

import com.pelviza.maxviewer.MaxviewerUpdate;
import com.pelviza.utils.FileSavePathUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

/**
 * Fetches an update apk in the background into the update folder. The flag file, whose first line
 * is the version, is written only once the apk is whole, so MaxviewerUpdate never sees a partial
 * one.
 */
public class DownloadHelper {

    private static final String TAG = "DownloadHelper";

    public static void download(Context context, final String url, final String version) {
        // The save path is read on the calling thread, so the worker thread never touches the
        // context.
        final String path = FileSavePathUtil.getPath(context);
        new Thread(new Runnable() {
            @Override
            public void run() {
                File folder = new File(path, MaxviewerUpdate.DOWNLOAD_FOLDER_NAME);
                File apk = new File(folder, MaxviewerUpdate.DOWNLOAD_FILE_NAME);
                File flag = new File(folder, MaxviewerUpdate.DOWNLOAD_UPDATE_FLAG_NAME);
                File tmp = new File(folder, MaxviewerUpdate.DOWNLOAD_FILE_NAME + ".tmp");
                HttpURLConnection conn = null;
                try {
                    folder.mkdirs();
                    // The old flag goes first, so any failure below leaves no flag at all.
                    flag.delete();
                    conn = (HttpURLConnection) new URL(url).openConnection();
                    if (conn instanceof HttpsURLConnection) {
                        ((HttpsURLConnection) conn).setSSLSocketFactory(MaxviewerUpdate.createSSLSocketFactory());
                    }
                    // 15 seconds to connect, 10 seconds allowed between reads.
                    conn.setConnectTimeout(15 * 1000);
                    conn.setReadTimeout(10000);
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                        Log.e(TAG, "download " + url + " http " + conn.getResponseCode());
                        return;
                    }
                    // Content-Length is -1 when the server sends none, and the length check below
                    // is then skipped.
                    long len = conn.getContentLengthLong(), got = 0;
                    try (InputStream in = conn.getInputStream(); OutputStream out = new FileOutputStream(tmp)) {
                        byte[] buf = new byte[8192];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                            got += n;
                        }
                    }
                    // A short body, e.g. 800 of 1000 bytes, is logged and dropped; the finally
                    // block deletes the temp file and the old apk stays.
                    if (len >= 0 && got != len) {
                        Log.e(TAG, "download " + url + " incomplete " + got + "/" + len);
                        return;
                    }
                    // File.renameTo may not replace an existing file, so the old apk is deleted
                    // first; if the rename still fails, neither apk remains.
                    apk.delete();
                    if (!tmp.renameTo(apk)) {
                        Log.e(TAG, "download rename failed");
                        return;
                    }
                    try (OutputStream out = new FileOutputStream(flag)) {
                        // The version followed by a newline, as UTF-8 bytes.
                        out.write((version + "\n").getBytes("UTF-8"));
                    }
                    Log.i(TAG, "download done " + version);
                } catch (Exception e) {
                    Log.e(TAG, "download " + url + " failed " + e);
                } finally {
                    // After a successful rename the temp file no longer exists and this does
                    // nothing; on any failure it removes the partial data.
                    tmp.delete();
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        }).start();
    }
}
