/*
 * Offers a static init hook that only writes an info-level log line.
 */
package sdk;

import android.app.Activity;
import android.util.Log;

public class SdkMag {
    private static final String TAG = "【SdkMag】";

    public static void init(Activity activity) {
        Log.i(TAG, "init()");
    }
}
