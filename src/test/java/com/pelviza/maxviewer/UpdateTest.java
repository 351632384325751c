/*
 * Runs MaxviewerUpdate and WebViewHomeActivity against a local HTTPS server that serves a version
 * config and APK files from the files map. It checks when an update is fetched, how it is stored
 * and when it is installed. A self-signed key made once per class serves as both the server key
 * and the JVM trust store. Each test starts the server on a free port and points the update URLs
 * at it, and stop() restores them. The handler records every path in asked and can stall an APK
 * halfway (go) or break it off (cut).
 */
package com.pelviza.maxviewer;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import com.pelviza.activity.WebViewHomeActivity;
import com.pelviza.utils.constants;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /**
     * Holds the original update URLs so that stop() can restore the static constants each test
     * rewrites.
     */
    static final String CONFIG = constants.Update_Config_Url_32, FILES = constants.Update_File_Url_32;
    static final File KS = new File("target/update-test.p12");
    final Map<String, byte[]> files = new ConcurrentHashMap<>();
    final List<String> asked = new CopyOnWriteArrayList<>();
    /**
     * When set, APK responses pause after half their bytes until the latch is counted down.
     */
    volatile CountDownLatch go;
    /**
     * When true, APK responses end after half their bytes with an IOException.
     */
    volatile boolean cut;
    HttpsServer server;
    Application app;
    File dir, file, flag;

    @BeforeClass
    public static void keys() throws Exception {
        KS.delete();
        Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "u",
                "-keyalg", "EC", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1", "-validity", "2",
                "-storetype", "PKCS12", "-keystore", KS.getPath(), "-storepass", "secret").inheritIO().start();
        assertEquals(0, p.waitFor());
        // The same keystore becomes the JVM trust store, so HTTPS clients accept the self-signed
        // server. The default SSL context reads these properties when it is first created.
        System.setProperty("javax.net.ssl.trustStore", KS.getAbsolutePath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
    }

    @AfterClass
    public static void untrust() {
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Before
    public void serve() throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(KS)) {
            ks.load(in, "secret".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, "secret".toCharArray());
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", ex -> {
            String p = ex.getRequestURI().getPath();
            asked.add(p);
            byte[] b = files.get(p);
            // A missing path gets 404 with length -1, which means no body. A known path announces
            // its full length even when only half of it is written.
            ex.sendResponseHeaders(b == null ? 404 : 200, b == null ? -1 : b.length);
            if (b != null) {
                OutputStream o = ex.getResponseBody();
                int n = p.endsWith(".apk") && (go != null || cut) ? b.length / 2 : b.length;
                o.write(b, 0, n);
                o.flush();
                if (n < b.length) {
                    // Throwing here leaves the client with fewer bytes than were announced, so its
                    // download fails.
                    if (cut) throw new IOException("cut");
                    try { go.await(); } catch (InterruptedException e) { throw new IOException(e); }
                    o.write(b, n, b.length - n);
                }
            }
            ex.close();
        });
        server.start();
        String base = "https://127.0.0.1:" + server.getAddress().getPort() + "/update/";
        // With both URLs pointed here, the config is requested as /update/version.txt and each
        // config path as a file under /update/.
        constants.Update_Config_Url_32 = base + "version.txt";
        constants.Update_File_Url_32 = base;
        app = RuntimeEnvironment.getApplication();
        dir = new File(app.getExternalFilesDir(null), "Maxviewer");
        file = new File(dir, "Maxviewer.apk");
        flag = new File(dir, "update");
    }

    @After
    public void stop() {
        server.stop(0);
        constants.Update_Config_Url_32 = CONFIG;
        constants.Update_File_Url_32 = FILES;
    }

    /**
     * Polls up to 1000 times, each round running due main-looper tasks and sleeping 10 ms (about
     * 10 s in all). It returns the final state instead of failing.
     */
    static boolean await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return c.getAsBoolean();
    }

    @Test
    public void homeDownloadsNewerVersionOnlyOnceWhole() throws Exception {
        files.put("/update/version.txt", "version: 1.0.1\npath: a/M.apk\n".getBytes());
        byte[] apk = new byte[200000];
        new java.util.Random(1).nextBytes(apk);
        files.put("/update/a/M.apk", apk);
        // With the latch set, the server stalls at 100000 of the 200000 bytes, so the partial
        // download can be observed.
        go = new CountDownLatch(1);
        Robolectric.buildActivity(WebViewHomeActivity.class).setup();
        // Half of the APK already sits in the .tmp file while neither the final file nor the flag
        // exists.
        assertTrue(await(() -> new File(dir, "Maxviewer.apk.tmp").length() == apk.length / 2));
        assertFalse(flag.exists() || file.exists());
        go.countDown();
        assertTrue(await(flag::exists));
        assertEquals("1.0.1", Files.readAllLines(flag.toPath()).get(0));
        assertArrayEquals(apk, Files.readAllBytes(file.toPath()));
        // Exactly one config request and one APK request are made.
        assertEquals(List.of("/update/version.txt", "/update/a/M.apk"), asked);
    }

    @Test
    public void homeInstallsDownloadedApk() throws Exception {
        saved("1.0.1");
        // With a finished 1.0.1 download saved, starting the activity fires an ACTION_VIEW intent
        // for the APK's content URI. It deletes the flag, keeps the file and makes no request.
        Robolectric.buildActivity(WebViewHomeActivity.class).setup();
        Intent i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        assertEquals("content://com.pelviza.vegatv.provider/update/Maxviewer/Maxviewer.apk", i.getData().toString());
        assertEquals("application/vnd.android.package-archive", i.getType());
        assertFalse(flag.exists());
        assertTrue(file.exists());
        assertTrue(asked.isEmpty());
        MaxviewerUpdate u = new MaxviewerUpdate(app);
        // install() is refused once the flag is gone, works after saving again, and is refused
        // when the APK file is missing.
        assertFalse(u.install());
        saved("1.0.1");
        assertTrue(u.install());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION, shadowOf(app).getNextStartedActivity().getFlags());
        saved("1.0.1");
        file.delete();
        assertFalse(u.install());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    void check(String config) {
        files.put("/update/version.txt", config.getBytes());
        new MaxviewerUpdate(app).checkUpdateConfig();
        shadowOf(Looper.getMainLooper()).idle();
    }

    List<String> apks() {
        List<String> l = new java.util.ArrayList<>(asked);
        l.removeIf(s -> !s.endsWith(".apk"));
        return l;
    }

    @Test
    public void checkDownloadsOnlyStrictlyNewerFromFullConfig() throws Exception {
        // AsyncTask work runs inline on the calling thread, so each check completes within
        // check().
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        for (String v : new String[]{"1.0.1", "1.0.2", "1.0.3"}) files.put("/update/" + v + ".apk", v.getBytes());
        // A config lacking a version or a path, or whose version is 1.0.0 or 0.9.10, fetches no
        // APK. Only the four configs are requested.
        for (String c : new String[]{"version: 1.0.1\n", "path: 1.0.1.apk\n", "version: 1.0.0\npath: 1.0.1.apk\n",
                "version: 0.9.10\npath: 1.0.1.apk\n"}) check(c);
        assertEquals(4, asked.size());
        // The last path wins and its trailing space is dropped, and "version:" needs no space
        // after the colon, so 1.0.1.apk is fetched.
        check("path: 1.0.3.apk\nversion:1.0.1\npath: 1.0.1.apk \n");
        assertTrue(await(flag::exists));
        // The same version again fetches nothing because it is already saved. 1.0.2 then replaces
        // both the flag and the file.
        check("version: 1.0.1\npath: 1.0.1.apk\n");
        check("version: 1.0.2\npath: 1.0.2.apk\n");
        assertTrue(await(() -> "1.0.2".equals(firstLine())));
        assertEquals(List.of("/update/1.0.1.apk", "/update/1.0.2.apk"), apks());
        assertEquals("1.0.2", new String(Files.readAllBytes(file.toPath())));
    }

    String firstLine() {
        try {
            return Files.readAllLines(flag.toPath()).get(0);
        } catch (Exception e) {
            return null;
        }
    }

    @Test
    public void brokenDownloadLeavesNoFlag() throws Exception {
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        files.put("/update/c.apk", new byte[100000]);
        cut = true;
        check("version: 1.0.2\npath: c.apk\n");
        // The broken transfer logs once under DownloadHelper and leaves neither flag nor file. The
        // 404 for none.apk does the same, and with nothing saved checkUpdateFile answers false.
        assertTrue(await(() -> ShadowLog.getLogsForTag("DownloadHelper").size() == 1));
        assertFalse(flag.exists() || file.exists());
        check("version: 1.0.3\npath: none.apk\n");
        assertTrue(await(() -> ShadowLog.getLogsForTag("DownloadHelper").size() == 2));
        assertFalse(flag.exists() || file.exists());
        assertFalse(new MaxviewerUpdate(app).checkUpdateFile());
    }

    @Test
    public void needUpgradeComparesNumericParts() {
        MaxviewerUpdate u = new MaxviewerUpdate(app);
        assertTrue(u.needUpgrade("1.0.0", "1.0.1"));
        // 1.9 against 1.10 shows that the parts compare as numbers, not as text.
        assertTrue(u.needUpgrade("1.9", "1.10"));
        assertTrue(u.needUpgrade("1.2.9", "2.0"));
        assertFalse(u.needUpgrade("1.10", "1.9"));
        assertFalse(u.needUpgrade("1.0.0", "1.0.0"));
        // A version that only adds a part after equal leading parts is not counted as newer.
        assertFalse(u.needUpgrade("1.2", "1.2.1"));
        assertThrows(NumberFormatException.class, () -> u.needUpgrade("1.0", "1.a"));
    }

    @Test
    public void checkUpdateFileVersionAnswers() throws Exception {
        MaxviewerUpdate u = new MaxviewerUpdate(app);
        assertFalse(u.checkUpdateFileVersion("1.0.1"));
        saved("1.0.1");
        // True only while the flag's first line equals the asked version and the APK file exists.
        assertTrue(u.checkUpdateFileVersion("1.0.1"));
        assertFalse(u.checkUpdateFileVersion("1.0.2"));
        file.delete();
        assertFalse(u.checkUpdateFileVersion("1.0.1"));
        saved("");
        flag.delete();
        // A missing flag and an empty flag both answer false.
        assertFalse(u.checkUpdateFileVersion("1.0.1"));
        Files.write(flag.toPath(), new byte[0]);
        assertFalse(u.checkUpdateFileVersion("1.0.1"));
        // With no external files directory the answer is true.
        assertTrue(new MaxviewerUpdate(new ContextWrapper(app) {
            @Override
            public File getExternalFilesDir(String type) {
                return null;
            }
        }).checkUpdateFileVersion("1.0.1"));
    }

    /**
     * Writes a 10-byte APK file and a flag whose first line is version, which is the state the
     * download test leaves behind.
     */
    void saved(String version) throws Exception {
        dir.mkdirs();
        Files.write(file.toPath(), new byte[10]);
        Files.write(flag.toPath(), (version + "\n").getBytes());
    }
}
