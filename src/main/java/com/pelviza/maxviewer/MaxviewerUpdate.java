/*
 * Fetches a remote config naming a newer app version, downloads that package and launches the
 * system installer. checkUpdateConfig starts an AsyncTask whose background step calls sendRequest
 * over HTTPS, with a socket factory from createSSLSocketFactory. onPostExecute parses the version:
 * and path: lines, compares the version with the installed one through needUpgrade, and hands the
 * built URL to startDownloadAPK. That method skips the download when checkUpdateFileVersion finds
 * a saved package whose flag file already holds the same version. The download folder, package
 * file and flag file under FileSavePathUtil's path are shared state; install needs both files and
 * deletes the flag before starting the installer.
 */
package com.pelviza.maxviewer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;

import androidx.core.content.FileProvider;

import com.pelviza.manager.DownloadHelper;
import com.pelviza.utils.FileSavePathUtil;
import com.pelviza.utils.StringUtils;
import com.pelviza.utils.constants;
import com.pelviza.websocket.SSLSocketFactoryCompat;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.net.URL;
import java.security.KeyStore;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class MaxviewerUpdate implements Serializable {

    /**
     * These name the subfolder under the save path, the package file inside it, and the flag file
     * whose first line records the downloaded version.
     */
    public static String DOWNLOAD_FOLDER_NAME = "Maxviewer";

    public static String DOWNLOAD_FILE_NAME = "Maxviewer.apk";

    public static String DOWNLOAD_UPDATE_FLAG_NAME = "update";

    private String TAG = "MaxviewerUpdate";

    private Context context;

    public MaxviewerUpdate(Context context) {
        this.context = context;
    }

    /**
     * @param url     要开启的应用下载地址（完整地址）
     * @param version 被下载的软件的版本
     */

    public void checkSavePath(String url, String version) {
        // Proceeds only when a save path exists; startDownloadAPK repeats the same check.
        Log.e(TAG, "checkSavePath 检测存储路径 ");
        if (!StringUtils.isEmpty(FileSavePathUtil.getPath(context))) {
            startDownloadAPK(url, version);
            Log.e(TAG, "checkSavePath: 能保存，可下载 ");
        }
    }

    /**
     * Downloads only when the path and url are non-empty and the flag does not already name this
     * version; the transfer itself is handed to DownloadHelper.
     */
    public void startDownloadAPK(String url, String version) {
        String path = FileSavePathUtil.getPath(context);
        if (StringUtils.isEmpty(path)) {
            Log.e(TAG, "check download path failed");
            return;
        }
        if (StringUtils.isEmpty(url))
            return;
        if (checkUpdateFileVersion(version)) {
            Log.i(TAG, "already download version " + version);
        } else {
            DownloadHelper.download(context, url, version);
        }
    }

    /**
     * Reports whether a package is ready to install: true only when the folder, the flag file and
     * the package file all exist; any exception yields false.
     */
    public boolean checkUpdateFile() {
        String path = FileSavePathUtil.getPath(context);
        if (StringUtils.isEmpty(path))
            return false;
        try {
            File downloadFolder = new File(path, DOWNLOAD_FOLDER_NAME);
            Log.e(TAG, "check " + downloadFolder);
            if (!downloadFolder.exists())
                return false;
            File updateFlag = new File(path, DOWNLOAD_FOLDER_NAME + "/" + DOWNLOAD_UPDATE_FLAG_NAME);
            Log.e(TAG, "check updateFlag " + updateFlag);
            if (updateFlag.exists()) {
                File updateFile = new File(downloadFolder, DOWNLOAD_FILE_NAME);
                Log.e(TAG, "check updateFile " + updateFile);
                if (updateFile.exists()) {
                    Log.e(TAG, "安装包存在 ");
                    return true;
                } else {
                    Log.e(TAG, "安装包不存在！ ");
                }
            } else {
                Log.e(TAG, "check update 标记不存在");
            }
        } catch (Exception e) {
            Log.e(TAG, "checkUpdateFile Exception " + e.toString());
        }
        return false;
    }

    /**
     * Returns true when the package file exists and the flag's first line equals version. An empty
     * save path also returns true, which makes startDownloadAPK skip the download. A missing
     * folder, flag or file, a different version, or an exception all give false; a null version
     * throws inside the try and so also ends as false.
     */
    public boolean checkUpdateFileVersion(String version) {
        String path = FileSavePathUtil.getPath(context);
        if (StringUtils.isEmpty(path))
            return true;
        try {
            File downloadFolder = new File(path, DOWNLOAD_FOLDER_NAME);
            Log.i(TAG, "check " + downloadFolder);
            if (downloadFolder.exists()) {
                File updateFlag = new File(downloadFolder, DOWNLOAD_UPDATE_FLAG_NAME);
                Log.i(TAG, "check updateFlag " + updateFlag);
                if (updateFlag.exists()) {
                    File updateFile = new File(downloadFolder, DOWNLOAD_FILE_NAME);
                    Log.i(TAG, "check updateFile " + updateFile);
                    if (updateFile.exists()) {
                        // Only the first line of the flag is read; an empty flag gives null from
                        // readLine, and the comparison then fails.
                        FileInputStream fileInputStream = new FileInputStream(updateFlag);
                        InputStreamReader inputStreamReader = new InputStreamReader(fileInputStream);
                        BufferedReader br = new BufferedReader(inputStreamReader);
                        String updVersion = br.readLine();
                        fileInputStream.close();
                        Log.i(TAG, "check updateFlag version " + updVersion);
                        if (version.equals(updVersion)) {
                            return true;
                        }
                    }
                } else {
                    Log.i(TAG, "update 标记不存在 ");
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "checkUpdateFileVersion Exception " + e.toString());
        }
        return false;
    }

    public void checkUpdateConfig() {
        // The network request runs off the main thread, and onPostExecute handles its result back
        // on the main thread.
        new GetConfigAsyncTask().execute();
    }

    /**
     * An inner, non-static task, so it can call startDownloadAPK and read context on the enclosing
     * instance.
     */
    class GetConfigAsyncTask extends AsyncTask<Void, Void, String> {
        @Override
        protected String doInBackground(Void... voids) {
            try {
                return sendRequest();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            Log.i(TAG, "onResponse config: " + response);
            // Each line is matched by prefix and trimmed, so "version: 1.2.3" yields 1.2.3; if a
            // key repeats, the last occurrence wins.
            String[] lines = response.split("\n");
            String version = null;
            String path = null;
            for (String line : lines) {
                if (line.startsWith("version:")) {
                    version = line.substring("version:".length());
                    version = version.trim();
                    Log.i(TAG, "upgrade version: " + version);
                } else if (line.startsWith("path:")) {
                    path = line.substring("path:".length());
                    path = path.trim();
                    Log.i(TAG, "path: " + path);
                }
            }
            if (!StringUtils.isEmpty(version) && !StringUtils.isEmpty(path)) {
                if (needUpgrade(StringUtils.getVerName(context), version) == false) {
                    Log.i(TAG, "current version " + StringUtils.getVerName(context) + " < upgrade version " + version);
                } else {
                    // The download URL is the configured base constant with the path value
                    // appended.
                    String fileUrl = constants.Update_File_Url_32 + path;
                    Log.i(TAG, "fileUrl " + fileUrl);
                    startDownloadAPK(fileUrl, version);
                }
            } else {
                Log.i(TAG, "config file error");
            }
        }
    }

    /**
     * Compares dot-separated numeric parts from left to right and stops at the first difference;
     * e.g. 1.2.9 against 1.3.0 returns true at the second part. Only the shorter length is
     * compared, so 1.2 against 1.2.1 returns false, as do equal versions. A non-numeric part makes
     * Integer.parseInt throw NumberFormatException.
     */
    public boolean needUpgrade(String currentVersion, String upgradeVersion) {
        String[] currVersion = currentVersion.split("\\.");
        String[] upgradeVersions = upgradeVersion.split("\\.");
        int minSize = Math.min(currVersion.length, upgradeVersions.length);
        for (int i = 0; i < minSize; i++) {
            int currentPart = Integer.parseInt(currVersion[i]);
            int upgradePart = Integer.parseInt(upgradeVersions[i]);
            if (currentPart < upgradePart) {
                return true;
            } else if (currentPart > upgradePart) {
                return false;
            }
        }
        return false;
    }

    /**
     * Needs both the package and the flag. It deletes the flag so that checkUpdateFile and
     * checkUpdateFileVersion no longer report this package as ready, then opens the system
     * installer in a new task. Returns false when a file is missing or any step throws.
     */
    public boolean install() {
        String path = FileSavePathUtil.getPath(context);
        if (StringUtils.isEmpty(path))
            return false;
        try {
            Log.i(TAG, "install start");
            File downloadFolder = new File(path, DOWNLOAD_FOLDER_NAME);
            File updateFile = new File(downloadFolder, DOWNLOAD_FILE_NAME);
            if (!updateFile.exists()) {
                Log.i(TAG, "install file does not exist");
                return false;
            }
            File updateFlag = new File(downloadFolder, DOWNLOAD_UPDATE_FLAG_NAME);
            if (!updateFlag.exists()) {
                Log.i(TAG, "install flag does not exist");
                return false;
            }
            Log.i(TAG, "delete updateFlag " + updateFlag);
            updateFlag.delete();
            // 跳转到系统安装页面
            Intent intent = new Intent(Intent.ACTION_VIEW);

            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // From Android 7.0 a file URI cannot be passed to another app, so the package is
            // exposed through a FileProvider content URI with a read grant.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) { // 7.0安装新版本需要ContentProvider
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                Uri apkUri =
                        FileProvider.getUriForFile(context, "com.pelviza.vegatv.provider",
                                updateFile);
                intent.setDataAndType(apkUri, "application/vnd.android.package-archive");
            } else {
                // Older releases read the file path directly, so the folder and package are made
                // readable and executable by everyone and writable only by the owner.
                downloadFolder.setExecutable(true, false);
                downloadFolder.setReadable(true, false);
                downloadFolder.setWritable(true, true);
                updateFile.setExecutable(true, false);
                updateFile.setReadable(true, false);
                updateFile.setWritable(true, true);
                intent.setDataAndType(Uri.fromFile(updateFile), "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
            return true;
        } catch (Exception e) {
            Log.e(TAG, "install Exception " + e.toString());
        }
        return false;
    }

    public void destory() {
        Log.i(TAG, "destory");
    }

    /**
     * Reads the whole response line by line, adding a newline after each line. On any failure it
     * disconnects and returns whatever was read so far, which may be an empty string.
     */
    public static String sendRequest() {
        String versionResult = "";
        HttpsURLConnection connection = null;
        try {
            Log.d("MaxviewerUpdate", "sendRequest:  current version = " + Build.VERSION.SDK_INT);
            String VERSION_URL = constants.Update_Config_Url_32;
            Log.d("MaxviewerUpdate", "sendRequest: 配置文件 = " + VERSION_URL);
            URL urls = new URL(VERSION_URL);
            connection = (HttpsURLConnection) urls.openConnection();
            // 设置证书
            SSLSocketFactory sslSocketFactory = createSSLSocketFactory();
            connection.setSSLSocketFactory(sslSocketFactory);
            Log.d("MaxviewerUpdate", "设置证书 ");
            connection.setRequestMethod("GET");//这里默认使用的是GET，可用省略
            connection.setReadTimeout(10000);//设置服务器的响应时间
            connection.setConnectTimeout(15 * 1000);//设定连接超时的时间
            connection.connect();//开始连接网络
            BufferedReader br = new BufferedReader(new InputStreamReader(connection.getInputStream()));//获取输入流
            String line = "";
            while ((line = br.readLine()) != null) {
                versionResult += line + "\n";
            }
            br.close();
            connection.disconnect();
            Log.d("MaxviewerUpdate", "sendRequest: " + versionResult);
        } catch (Exception e) {
            e.printStackTrace();
            if (connection != null) connection.disconnect();
        }
        return versionResult;
    }

    /**
     * Uses the first X509TrustManager from the platform default trust store (init with a null
     * KeyStore) and wraps it in SSLSocketFactoryCompat; any failure, including the case with no
     * such manager, is rethrown as a RuntimeException.
     */
    public static SSLSocketFactory createSSLSocketFactory() {
        try {
            // 使用系统默认的证书校验
            TrustManagerFactory trustManagerFactory =
                    TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            X509TrustManager trustManager = null;
            for (TrustManager manager : trustManagerFactory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    trustManager = (X509TrustManager) manager;
                    break;
                }
            }
            if (trustManager == null) {
                throw new IllegalStateException("No X509TrustManager available");
            }

            return new SSLSocketFactoryCompat(trustManager);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
