/*
 * Calls each AppManager job once as the uni-app page would and prints what comes back, with no
 * assertions, so it fails only if a call throws. Order matters in two places: setTransponder comes
 * before respondToUniApp so the reply has somewhere to go, and the file is written before
 * shareFile, since a missing file starts nothing and getNextStartedActivity would then give null.
 */
package talneza;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

import talneza.tp.Headers;
import talneza.tp.ResponseFormat;
import talneza.uni.Callback;
import talneza.uni.UniBridge;
import talneza.utils.FileShareUtils;

/**
 * The start: plays the uni-app side. Robolectric starts the app from the manifest, this opens an
 * Activity for the uni-app page and calls each job once, printing what comes back.
 * Run with: mvn -q test -Dtest=Example
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws IOException {
        // Set first so every log line, from the SDK classes too, is printed to stdout in step with
        // the results.
        ShadowLog.stream = System.out;
        Activity page = Robolectric.buildActivity(Activity.class).setup().get();

        AppManager.init(page);

        AppManager.setTransponder(data -> System.out.println("transponder got: " + data));
        ResponseFormat response = new ResponseFormat();
        response.header = Headers.PAY_IS_READY;
        response.errorCode = 0;
        response.errorMsg = "ok";
        AppManager.respondToUniApp(response);

        System.out.println("getIP: " + AppManager.getIP(page));
        System.out.println("getPackageName: " + AppManager.getPackageName());

        // MdidSdkHelper answers at once, so onSuccess or onFail and then onComplete print before
        // the next line runs.
        AppManager.getOAID(new UniBridge(page, "{}", new Callback() {
            @Override
            public void onSuccess(String json) {
                System.out.println("getOAID onSuccess: " + json);
            }

            @Override
            public void onFail(String json) {
                System.out.println("getOAID onFail: " + json);
            }

            @Override
            public void onComplete(Boolean success, String json) {
                System.out.println("getOAID onComplete: " + success + " " + json);
            }
        }));

        // clientIp is the address just looked up; with imei empty the encrypted query holds oaid,
        // conv_time, client_ip, ua and the sign.
        System.out.println("getXiaoMiEncryptionData: " + AppManager.getXiaoMiEncryptionData(
                "{\"imei\":\"\",\"oaid\":\"a1b2c3\",\"ua\":\"Mozilla/5.0 (Linux; Android 15)\","
                        + "\"clientIp\":\"" + AppManager.getIP(page) + "\",\"convTime\":\"1765846800000\","
                        + "\"signKey\":\"sign-key\",\"encryptKey\":\"encrypt-key\"}"));

        DebuggingScripts.showDebugPage(page);
        // Prints the recorded Intent; Robolectric does not open the page.
        System.out.println("showDebugPage started: " + shadowOf(page).getNextStartedActivity());

        File file = new File(page.getFilesDir(), "report.txt");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write("shared by the uni-app page");
        }
        FileShareUtils.shareFile(page, file.getPath(), "text/plain", "Share report");
        Intent chooser = shadowOf(page).getNextStartedActivity();
        System.out.println("shareFile started: " + chooser + " with "
                + chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class).getParcelableExtra(Intent.EXTRA_STREAM, android.net.Uri.class));
    }
}
