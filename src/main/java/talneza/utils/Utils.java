/*
 * Looks up a string in the app's manifest meta-data by key. Returns "" when there is no meta-data,
 * the key has no string value, or the package lookup fails.
 */
package talneza.utils;

import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class Utils {
    public static String getAndroidManifestMetaDate(Activity activity, String key) {//获取 AndroidManifest.xml 中 meta-data 的值
        try {
            ApplicationInfo appInfo = activity.getPackageManager().getApplicationInfo(
                    activity.getPackageName(), PackageManager.GET_META_DATA
            );
            Bundle bundle = appInfo.metaData;
            if (bundle != null) {
                String result = bundle.getString(key);
                if (result != null) return result;
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return "";
    }
}
