/*
 * Runs NativeUpdate's download and install calls against an HTTPS server on 127.0.0.1. keytool
 * makes one self-signed certificate per class, and each test starts a fresh server on a free port.
 * The package is 150000 fixed bytes with a known SHA-256, and Device.trust installs the
 * certificate as the default HTTPS trust before any download. The requests counter shows whether a
 * call reached the server at all.
 */
package com.calsatec.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.provider.Settings;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Random;
import java.util.concurrent.atomic.AtomicInteger;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/** Runs the update calls against an HTTPS server on 127.0.0.1 with a self-signed certificate. */
public class NativeUpdatePluginTest extends BridgeTestCase {
    /**
     * Filled from Random with seed 7 in the static block, so the bytes and their hash are the same
     * on every run.
     */
    private static final byte[] PACKAGE = new byte[150_000];
    private static final String SHA256;
    private static Path keyStoreFile;
    private static Path certificate;
    private final AtomicInteger requests = new AtomicInteger();
    private HttpsServer server;

    static {
        new Random(7).nextBytes(PACKAGE);
        try {
            // HexFormat.of() writes lowercase hex, 64 characters for SHA-256; a failure here fails
            // class loading through ExceptionInInitializerError.
            SHA256 = HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(PACKAGE));
        } catch (Exception error) {
            throw new ExceptionInInitializerError(error);
        }
    }

    @BeforeClass
    public static void makeCertificate() throws Exception {
        Path dir = Files.createTempDirectory("update-server");
        keyStoreFile = dir.resolve("server.p12");
        certificate = dir.resolve("cert.pem");
        String keytool = System.getProperty("java.home") + "/bin/keytool";
        run(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=localhost",
            "-ext", "san=ip:127.0.0.1", "-validity", "2", "-storetype", "PKCS12", "-keystore", keyStoreFile.toString(), "-storepass", "secret");
        // -rfc exports the certificate as PEM, the form Device.trust reads.
        run(keytool, "-exportcert", "-rfc", "-alias", "server", "-keystore", keyStoreFile.toString(), "-storepass", "secret", "-file", certificate.toString());
    }

    /** Serves inside the test, where TLS is the device's (Robolectric's Conscrypt). */
    @Before
    public void startServer() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStoreFile.toFile())) {
            keyStore.load(in, "secret".toCharArray());
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, "secret".toCharArray());
        SSLContext context = SSLContext.getInstance("TLS");
        // Only key managers are set, so the server presents its certificate and asks nothing of
        // the client.
        context.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, read back in options(); backlog 0 takes the
        // system default.
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(context));
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            // Only /update.apk answers 200 with its exact length; any other path gets 404 with
            // length -1, meaning no body.
            boolean found = exchange.getRequestURI().getPath().equals("/update.apk");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? PACKAGE.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                if (found) {
                    out.write(PACKAGE);
                }
            }
        });
        server.start();
    }

    private static void run(String... command) throws Exception {
        // Output is discarded; a nonzero keytool exit fails the class setup.
        assertEquals(0, new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start().waitFor());
    }

    @After
    public void stopServer() {
        // Stops at once, without waiting for exchanges in progress.
        server.stop(0);
    }

    private String options(String path, String sha256, long sizeBytes) {
        return "{\"url\":\"https://127.0.0.1:" + server.getAddress().getPort() + path + "\",\"sha256\":\"" + sha256 + "\",\"sizeBytes\":" + sizeBytes + "}";
    }

    private File updatesDir() {
        return new File(activity.getCacheDir(), "updates");
    }

    private void download() throws Exception {
        device.trust(certificate);
        resolved("NativeUpdate.downloadUpdate", options("/update.apk", SHA256, PACKAGE.length));
    }

    @Test
    public void downloadUpdateKeepsTheVerifiedPackageAndReportsProgress() throws Exception {
        List<Integer> percents = new ArrayList<>();
        // Every event must be downloadProgress; percents collects them in order, with optInt
        // giving 0 for a missing percent.
        activity.setEventListener((name, data) -> {
            assertEquals("NativeUpdate.downloadProgress", name);
            percents.add(data.optInt("percent"));
        });
        download();
        assertArrayEquals(PACKAGE, Files.readAllBytes(new File(updatesDir(), "recycle-box-update.apk").toPath()));
        assertEquals(100, (int) percents.get(percents.size() - 1));
        assertTrue(percents.size() > 1);
    }

    @Test
    public void wrongHashSizeOrStatusRejectsAndLeavesNoFile() throws Exception {
        device.trust(certificate);
        // Replaces each occurrence of the hash's first character with a different hex letter,
        // keeping 64 hex characters so the shortened-hash rejection seen below does not apply; if
        // it starts with '3', every '3' becomes 'a'.
        assertRejects("更新文件校验失败，请重试", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256.replace(SHA256.charAt(0), SHA256.charAt(0) == 'a' ? 'b' : 'a'), PACKAGE.length));
        // The size declared one byte over, then one under, must each reject.
        assertRejects("更新文件大小不符", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256, PACKAGE.length + 1));
        assertRejects("更新文件大小不符", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256, PACKAGE.length - 1));
        assertRejects("下载失败，服务器返回 404", "NativeUpdate.downloadUpdate", options("/missing.apk", SHA256, PACKAGE.length));
        // After the four failures the updates directory must exist and be empty; list() would
        // return null, not an empty array, if it were missing.
        assertEquals(0, updatesDir().list().length);
    }

    @Test
    public void badInputAndNonHttpsUrlsRejectBeforeAnyRequest() throws Exception {
        // A 63-character hash, size 0, plain http, a URL with user info and an unknown scheme must
        // all reject before connecting.
        assertRejects("更新文件信息无效", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256.substring(1), PACKAGE.length));
        assertRejects("更新文件信息无效", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256, 0));
        assertRejects("更新文件必须使用 HTTPS 地址", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256, PACKAGE.length).replace("https:", "http:"));
        assertRejects("更新文件必须使用 HTTPS 地址", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256, PACKAGE.length).replace("//", "//user@"));
        assertRejects("更新文件地址无效", "NativeUpdate.downloadUpdate", options("/update.apk", SHA256, PACKAGE.length).replace("https:", "htps:"));
        // Zero requests proves none of these calls reached the server.
        assertEquals(0, requests.get());
    }

    @Test
    public void installAsksForThePermissionThenStartsTheInstaller() throws Exception {
        // Before any download there is no file to install.
        assertRejects("更新文件不存在，请重新下载", "NativeUpdate.installDownloadedUpdate", "{}");
        download();

        // Without the install permission the call resolves permissionRequired true and opens the
        // settings screen for this app's package.
        assertTrue(resolved("NativeUpdate.installDownloadedUpdate", "{}").getBoolean("permissionRequired"));
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.getAction());
        assertEquals(Uri.parse("package:com.calsatec.app"), settings.getData());

        // Once installs are allowed, the installer gets a content URI from the app's file
        // provider, the APK type and a read grant instead of a file path.
        device.allowInstalls();
        assertFalse(resolved("NativeUpdate.installDownloadedUpdate", "{}").getBoolean("permissionRequired"));
        Intent installer = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_INSTALL_PACKAGE, installer.getAction());
        assertEquals(Uri.parse("content://com.calsatec.app.fileprovider/updates/recycle-box-update.apk"), installer.getData());
        assertEquals(Device.APK_TYPE, installer.getType());
        assertTrue((installer.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }
}
