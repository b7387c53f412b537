/*
 * Tests DeviceIds' id delivery and the PemMag certificate store against MdidSdkHelper. internal()
 * resolves a name through getInternalStorageFile under getFilesDir(), so the helpers read and
 * write the very copies PemMag keeps and compare them with the bundled assets. bridge() records
 * every callback as a string in calls, in order, so a test checks both which callbacks ran and
 * their JSON. The last test serves the remote config and cert from a local HTTPS server.
 */
package talneza.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import talneza.AppManager;
import talneza.uni.Callback;
import talneza.uni.UniBridge;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdsTest {
    /**
     * The asset names double as internal file names: the same name is opened in assets and passed
     * to getInternalStorageFile.
     */
    private static final String CERT = DeviceIds.PemMag.ASSET_FILE_CERT;
    private static final String CONFIG = DeviceIds.PemMag.ASSET_FILE_CERT_CONFIG;

    private Activity activity;
    private DeviceIds.PemMag pemMag;
    private final List<String> calls = new ArrayList<>();

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        pemMag = new DeviceIds.PemMag(activity);
    }

    private File internal(String name) {
        return new File(activity.getFilesDir(), DeviceIds.PemMag.getInternalStorageFile(name));
    }

    private void writeInternal(String name, String text) throws IOException {
        internal(name).getParentFile().mkdirs();
        Files.write(internal(name).toPath(), text.getBytes(StandardCharsets.UTF_8));
    }

    private String read(String name) throws IOException {
        return new String(Files.readAllBytes(internal(name).toPath()), StandardCharsets.UTF_8);
    }

    private String asset(String name) throws IOException {
        try (InputStream in = activity.getAssets().open(name)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Builds a config keyed by the package, e.g. config(5, "1.2") gives
     * {"com.valnetor.top.talneza":{"versionCode":5,"versionName":"1.2"}}.
     */
    private static String config(int versionCode, String versionName) {
        return "{\"com.valnetor.top.talneza\":{\"versionCode\":" + versionCode
                + ",\"versionName\":\"" + versionName + "\"}}";
    }

    private UniBridge bridge() {
        return new UniBridge(activity, "{}", new Callback() {
            @Override
            public void onSuccess(String json) {
                calls.add("success " + json);
            }

            @Override
            public void onFail(String json) {
                calls.add("fail " + json);
            }

            @Override
            public void onComplete(Boolean success, String json) {
                calls.add("complete " + success + " " + json);
            }
        });
    }

    @Test
    public void getOAIDDeliversIdsWithCertSeededFromAssets() throws Exception {
        // No internal copy exists yet, so getOAID first seeds both files from assets, then
        // MdidSdkHelper accepts that cert and answers before the call returns.
        AppManager.getOAID(bridge());

        assertEquals(asset(CERT), read(CERT));
        assertEquals(asset(CONFIG), read(CONFIG));
        assertEquals(2, calls.size());
        String json = calls.get(0).substring("success ".length());
        assertEquals("complete true " + json, calls.get(1));
        JSONObject ids = new JSONObject(json);
        assertFalse(ids.getString("oaid").isEmpty());
        assertTrue(ids.getBoolean("isSupported"));
        assertFalse(ids.getBoolean("isLimited"));
    }

    @Test
    public void getVAIDAndGetAAIDDeliverTheirIds() {
        List<DeviceIds.Ids> got = new ArrayList<>();
        DeviceIds.AppIdsUpdater updater = new DeviceIds.AppIdsUpdater() {
            @Override
            public void onSuccess(DeviceIds.Ids ids) {
                got.add(ids);
            }

            // Failures land in calls, so an empty calls list proves neither request failed.
            @Override
            public void onFail(int code, String errMsg) {
                calls.add("fail " + code);
            }
        };
        // A separate DeviceIds for each request; each asks for one id only, so only that id is
        // checked.
        new DeviceIds(updater).getVAID(activity);
        new DeviceIds(updater).getAAID(activity);

        assertEquals(2, got.size());
        assertFalse(got.get(0).getVAID().isEmpty());
        assertFalse(got.get(1).getAAID().isEmpty());
        assertTrue(calls.isEmpty());
    }

    @Test
    public void syncToInternalStorageSeedsKeepsAndRefreshes() throws Exception {
        // False means the files had to be copied from assets, as on a first run with nothing
        // inside.
        assertFalse(pemMag.syncToInternalStorage());
        assertEquals(asset(CERT), read(CERT));
        assertEquals(asset(CONFIG), read(CONFIG));

        writeInternal(CERT, "kept");
        // With a config matching the asset, an existing cert is kept as is, whatever its text, and
        // true is returned.
        assertTrue(pemMag.syncToInternalStorage());
        assertEquals("kept", read(CERT));

        writeInternal(CONFIG, config(0, "0.0.1"));
        // An internal config at code 0, name 0.0.1, counts as older than the asset's, so both
        // files are overwritten from assets and false comes back.
        assertFalse(pemMag.syncToInternalStorage());
        assertEquals(asset(CERT), read(CERT));
        assertEquals(asset(CONFIG), read(CONFIG));
    }

    @Test
    public void loadCertReadsTheInternalCopyOnceInSync() throws Exception {
        assertEquals(asset(CERT), pemMag.loadCert());
        // Once in sync, loadCert returns the internal copy byte for byte, trailing newline
        // included.
        writeInternal(CERT, "kept\n");
        assertEquals("kept\n", pemMag.loadCert());
    }

    @Test
    public void compareVersionsWantsANewerCodeUnderAnotherName() {
        // True only when the first config's versionCode is higher and its versionName differs:
        // 5/1.2 over 4/1.1 is true, a same name or a lower code is false, and empty text or no
        // entry for the package gives false rather than throwing.
        assertTrue(pemMag.compareVersions(config(5, "1.2"), config(4, "1.1")));
        assertFalse(pemMag.compareVersions(config(5, "1.1"), config(4, "1.1")));
        assertFalse(pemMag.compareVersions(config(3, "1.2"), config(4, "1.1")));
        assertFalse(pemMag.compareVersions("", config(4, "1.1")));
        assertFalse(pemMag.compareVersions("{\"other.app\":{}}", config(4, "1.1")));
    }

    @Test
    public void loadPemFromAssetFileReadsTheAsset() throws Exception {
        assertEquals(asset(CERT), DeviceIds.loadPemFromAssetFile(activity, CERT));
        assertEquals("", DeviceIds.loadPemFromAssetFile(activity, "missing.pem"));
    }

    /**
     * A blank certificate fails with 1008616 and starts updateCert, which fetches the remote
     * config and then the cert, once a process. The test hosts file points the
     * remote host at this machine.
     */
    @Test
    public void blankCertFailsAndUpdatesCertOnce() throws Exception {
        String host = "mp-YOUR_SPACE_ID.cdn.bspapp.com";
        // A throwaway CA signs a certificate for the remote host; putting the CA in a PKCS12 trust
        // store named by the javax.net.ssl properties makes the JVM's default TLS setup trust this
        // server.
        HeldCertificate root = new HeldCertificate.Builder().certificateAuthority(0).build();
        HeldCertificate serverCert = new HeldCertificate.Builder()
                .addSubjectAlternativeName(host).signedBy(root).build();
        File trustStore = File.createTempFile("trust", ".p12");
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        keyStore.load(null, null);
        keyStore.setCertificateEntry("root", root.certificate());
        try (FileOutputStream out = new FileOutputStream(trustStore)) {
            keyStore.store(out, "secret".toCharArray());
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        MockWebServer server = new MockWebServer();
        server.useHttps(new HandshakeCertificates.Builder().heldCertificate(serverCert).build()
                .sslSocketFactory(), false);
        // CRLF line endings make the served cert differ from the asset, so the final check proves
        // the stored file came from the server unchanged.
        String newCert = asset(CERT).replace("\n", "\r\n");
        // Served in queue order: first the config naming code 7 and a downloadUrl on the same
        // host, then the cert body.
        server.enqueue(new MockResponse().setBody("{\"com.valnetor.top.talneza\":{\"versionCode\":7,"
                + "\"versionName\":\"1.7.0\",\"downloadUrl\":\"https://" + host + "/new.pem\"}}"));
        server.enqueue(new MockResponse().setBody(newCert));
        server.start(InetAddress.getByName("localhost"), 443);
        try {
            // An empty cert fails InitCert, so MdidSdkHelper answers 1008616 and getOAID reports
            // it through onFail and onComplete(false).
            writeInternal(CERT, "");
            AppManager.getOAID(bridge());

            String failure = "{\"errCode\":1008616,\"errMsg\":\"result fail\"}";
            assertEquals(List.of("fail " + failure, "complete false " + failure), calls);
            assertEquals("GET /oaid_pem/cert_config.json HTTP/1.1",
                    server.takeRequest(10, TimeUnit.SECONDS).getRequestLine());
            RecordedRequest certRequest = server.takeRequest(10, TimeUnit.SECONDS);
            assertEquals("/new.pem", certRequest.getPath());
            // The download finishes in the background: poll every 50 ms, up to 100 times, about
            // five seconds, for the config to appear.
            for (int i = 0; i < 100 && !internal(CONFIG).exists(); i++) Thread.sleep(50);
            // The stored config keeps only versionCode and versionName; downloadUrl is left out.
            assertEquals(config(7, "1.7.0"), read(CONFIG));
            assertEquals(newCert, read(CERT));

            int requests = server.getRequestCount();
            // A second updateCert in the same process sends no request, so the count is unchanged
            // 200 ms later.
            pemMag.updateCert();
            Thread.sleep(200);
            assertEquals(requests, server.getRequestCount());
        } finally {
            server.shutdown();
        }
    }
}
