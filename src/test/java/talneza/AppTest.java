/*
 * Robolectric tests of what the uni-app side reaches through AppManager and its helpers, from
 * stats setup and transponder replies to IP lookup, the signed payload, the debug page, file
 * sharing and the WeChat callback Activities. setUp builds a bare Activity before each test, used
 * only as the Context. Many checks read ShadowLog entries by tag through logs(), so they depend on
 * the exact text and order of what AppManager, DebugView, StatService and MdidSdkHelper log.
 */
package talneza;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import com.valnetor.top.talneza.R;
import com.valnetor.top.talneza.wxapi.WXEntryActivity;
import com.valnetor.top.talneza.wxapi.WXPayEntryActivity;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowWifiInfo;

import java.io.File;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.stream.Collectors;

import talneza.activity.DebugView;
import talneza.tp.Headers;
import talneza.tp.ResponseFormat;
import talneza.utils.DeviceIds;
import talneza.utils.FileShareUtils;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    private Activity activity;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    private static List<String> logs(String tag) {
        // Keeps only each entry's message under the exact tag, in logged order, so a test can
        // compare plain strings and index by call order.
        return ShadowLog.getLogsForTag(tag).stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void appStartsFromTheManifestWithTheNativeLibrary() throws Exception {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MainApplication);
        // /proc/self/maps lists the files mapped into this JVM, so the check passes only once
        // starting the app has loaded the native library into the test process; it needs a Linux
        // host.
        assertTrue(new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains("libmsaoaidsec.so"));
    }

    @Test
    public void initSetsUpStatsOncePerProcess() {
        AppManager.init(activity);
        List<String> stats = logs("【StatService】");
        // Four lines in this order: init with key and channel, authorization off, start, then the
        // OAID, which MdidSdkHelper makes at random for each process, so only its presence is
        // matched.
        assertEquals(4, stats.size());
        assertEquals("init: appKey=talneza_stat_id channel=xiaomi", stats.get(0));
        assertEquals("setAuthorizedState: false", stats.get(1));
        assertEquals("start", stats.get(2));
        assertTrue(stats.get(3).matches("setOaid: .+"));
        assertTrue(logs("【SdkMag】").contains("init()"));

        // Clearing the log lets the second call be judged by silence: no line under either tag
        // means the setup ran only the first time.
        ShadowLog.clear();
        AppManager.init(activity);
        assertTrue(logs("【StatService】").isEmpty());
        assertTrue(logs("【SdkMag】").isEmpty());
    }

    @Test
    public void respondToUniAppDeliversToTheTransponder() throws Exception {
        List<String> received = new ArrayList<>();
        AppManager.setTransponder(received::add);
        ResponseFormat response = new ResponseFormat();
        response.header = Headers.PAY_PAYMENT;
        // Error here resolves to the same-package class, which shadows java.lang.Error; its
        // FAILED_CREATE_ORDER must come out as errorCode 110.
        response.errorCode = Error.FAILED_CREATE_ORDER;
        response.errorMsg = "no order";
        response.data_json = new JSONObject().put("orderId", "42");
        AppManager.respondToUniApp(response);
        assertEquals(1, received.size());
        // The reply nests the fields: header at the top, errorCode and errorMsg under error, and
        // data_json's keys under data.
        JSONObject json = new JSONObject(received.get(0));
        assertEquals("pay.payment", json.getString("header"));
        assertEquals(110, json.getJSONObject("error").getInt("errorCode"));
        assertEquals("no order", json.getJSONObject("error").getString("errorMsg"));
        assertEquals("42", json.getJSONObject("data").getString("orderId"));

        AppManager.respondToUniApp(new ResponseFormat());
        assertEquals(1, received.size());

        // With no transponder the reply is only logged under the 【AppManager】 tag.
        AppManager.setTransponder(null);
        AppManager.respondToUniApp(response);
        assertTrue(logs("【AppManager】").contains("respondToUniApp() 未设置应答器"));
    }

    @Test
    public void responseFormatLeavesUnsetErrorOutAndPrefersDataJson() throws Exception {
        ResponseFormat response = new ResponseFormat();
        response.header = Headers.PAY_IS_READY;
        HashMap<String, String> map = new HashMap<>();
        map.put("from", "map");
        response.data_map = map;
        JSONObject json = new JSONObject(response.toJSONString());
        // Neither errorCode nor errorMsg was set, so no error key is written at all, while
        // data_map still fills data.
        assertFalse(json.has("error"));
        assertEquals("map", json.getJSONObject("data").getString("from"));

        response.data_json = new JSONObject().put("from", "json");
        assertEquals("json", new JSONObject(response.toJSONString()).getJSONObject("data").getString("from"));
    }

    @Test
    public void getIPGivesTheWifiAddressElseTheFirstIPv4() throws Exception {
        WifiManager wifi = (WifiManager) activity.getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getByName("192.0.2.7"));
        shadowOf(wifi).setConnectionInfo(info);
        wifi.setWifiEnabled(true);
        assertEquals("192.0.2.7", AppManager.getIP(activity));
        Locale before = Locale.getDefault();
        // Under fa, locale-aware number formatting gives Persian digits; the same ASCII address
        // must come back, so getIP's result must not depend on the default locale.
        Locale.setDefault(new Locale("fa"));
        try {
            assertEquals("192.0.2.7", AppManager.getIP(activity));
        } finally {
            Locale.setDefault(before);
        }

        wifi.setWifiEnabled(false);
        // With Wi-Fi off getIP falls back to the machine's interfaces, so the result depends on
        // the host: empty, or a dotted IPv4 address outside 127.x loopback.
        String ip = AppManager.getIP(activity);
        assertTrue(ip, ip.isEmpty() || ip.matches("\\d+\\.\\d+\\.\\d+\\.\\d+") && !ip.startsWith("127."));
    }

    @Test
    public void xiaoMiPayloadIsSignedXoredAndEncoded() throws Exception {
        String payload = AppManager.getXiaoMiEncryptionData("{\"imei\":\"\",\"oaid\":\"oa id\","
                + "\"ua\":\"Mozilla/5.0\",\"clientIp\":\"192.0.2.7\",\"convTime\":\"1700000000000\","
                + "\"signKey\":\"sk\",\"encryptKey\":\"ek1\"}");
        // The payload is built in layers: query, then sign appended, then XOR with encryptKey,
        // then Base64, then URL-encoding; this line undoes the last two.
        byte[] xored = Base64.getDecoder().decode(URLDecoder.decode(payload, "UTF-8"));
        StringBuilder plain = new StringBuilder();
        // Undoes the XOR: byte i was XORed with key character i mod 3, the key's length, so for
        // ek1 bytes 0, 1 and 2 use e, k and 1, and byte 3 uses e again.
        for (int i = 0; i < xored.length; i++) {
            plain.append((char) (xored[i] ^ "ek1".charAt(i % 3)));
        }
        // Expected plain text: oaid, conv_time, client_ip and ua in that order, form-encoded so
        // the space becomes + and / becomes %2F; the empty imei leaves no field.
        String query = "oaid=oa+id&conv_time=1700000000000&client_ip=192.0.2.7&ua=Mozilla%2F5.0";
        // The sign is the MD5 of signKey, an ampersand and the query URL-encoded a second time, as
        // 32 lowercase hex digits; %032x keeps leading zeros the BigInteger drops.
        byte[] md5 = MessageDigest.getInstance("MD5")
                .digest(("sk&" + URLEncoder.encode(query, "UTF-8")).getBytes(StandardCharsets.UTF_8));
        assertEquals(query + "&sign=" + String.format("%032x", new BigInteger(1, md5)), plain.toString());

        // Missing fields and text that is not JSON both return the literal json-error instead of
        // throwing.
        assertEquals("json-error", AppManager.getXiaoMiEncryptionData("{\"imei\":\"1\",\"oaid\":\"2\"}"));
        assertEquals("json-error", AppManager.getXiaoMiEncryptionData("not json"));
    }

    @Test
    public void getPackageNameIsTheManifestPackage() {
        assertEquals(activity.getPackageName(), AppManager.getPackageName());
    }

    @Test
    public void debugPageOpensAndItsButtonsWork() throws Exception {
        DebuggingScripts.showDebugPage(activity);
        // Robolectric records the started Intent instead of opening the page, so the test builds
        // DebugView from that Intent itself.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(DebugView.class.getName(), intent.getComponent().getClassName());
        DebugView page = Robolectric.buildActivity(DebugView.class, intent).setup().get();
        String cert;
        try (InputStream in = page.getAssets().open(DeviceIds.ASSET_FILE_NAME_CERT)) {
            cert = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }

        // After the set and get buttons, the text view must show exactly the bundled certificate
        // asset.
        page.findViewById(R.id.setOAIDcertificate).performClick();
        page.findViewById(R.id.getOAIDcertificate).performClick();
        assertEquals(cert, ((TextView) page.findViewById(R.id.textView)).getText().toString());

        page.findViewById(R.id.getOAID).performClick();
        page.findViewById(R.id.OAIDPermission).performClick();
        // OAIDPermission gets onDenied because MdidSdkHelper's permission check finds its OAID
        // permission not granted here; ceshi_4 must log the certificate after the 证书: prefix.
        page.findViewById(R.id.ceshi_4).performClick();
        List<String> log = logs("【DebugView】");
        assertTrue(log.stream().anyMatch(line -> line.matches("OAID:.+")));
        assertTrue(log.stream().anyMatch(line -> line.startsWith("onDenied:")));
        assertTrue(log.contains("证书:" + cert));
    }

    @Test
    public void shareFileOpensAChooserWithAContentUri() throws Exception {
        File file = new File(activity.getFilesDir(), "report.txt");
        Files.write(file.toPath(), "report".getBytes(StandardCharsets.UTF_8));
        FileShareUtils.shareFile(activity, file.getPath(), "text/plain", "Share");
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/plain", send.getType());
        // A file under getFilesDir() maps to the provider's files root, giving files/report.txt
        // under the fileprovider authority.
        assertEquals("content://com.valnetor.top.talneza.fileprovider/files/report.txt",
                send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString());
        // Without the read grant the app picked in the chooser could not open the content URI.
        assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);

        FileShareUtils.shareFile(activity, new File(activity.getFilesDir(), "missing.txt").getPath(), "text/plain", "Share");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void weChatCallbacksAreRegisteredAndExported() throws Exception {
        for (Class<?> callback : new Class<?>[]{WXEntryActivity.class, WXPayEntryActivity.class}) {
            // Exported is needed so WeChat, another app, can start these Activities with its
            // results.
            assertTrue(activity.getPackageManager()
                    .getActivityInfo(new ComponentName(activity, callback), 0).exported);
        }
        Robolectric.buildActivity(WXEntryActivity.class).setup();
        Robolectric.buildActivity(WXPayEntryActivity.class).setup();
    }
}
