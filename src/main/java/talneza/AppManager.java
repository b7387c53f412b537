/*
 * Static hub that starts the platform services and carries replies back to the uni-app side. init
 * starts SdkMag and statistics, and does so at most once. respondToUniApp delivers through one
 * shared Transponder, which must first be installed by setTransponder. The other methods are
 * helpers the bridge calls: device IP, OAID lookup and XiaoMiEncryption output.
 */
package talneza;

import android.app.Activity;
import android.util.Log;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import talneza.tp.ResponseFormat;
import talneza.tp.Transponder;
import talneza.uni.UniBridge;
import talneza.utils.DeviceIds;
import talneza.utils.IP;
import talneza.utils.Utils;
import talneza.utils.XiaoMiEncryption;

import org.json.JSONException;
import org.json.JSONObject;

import sdk.SdkMag;

public class AppManager {
    private static final String TAG = "【AppManager】";

    private static Transponder transponder = null;

    /**
     * Always false as written, so init never shows the debug toast.
     */
    public static final Boolean DEV_BUG() {
        return false;
    }

    /**
     * Set before any SDK starts, so a second init returns at once even if the first one threw
     * partway through.
     */
    private static Boolean initPlatformSdked = false;

    public static void init(Activity activity) {
        Log.i(TAG,"init: "+AppManager.initPlatformSdked);
        if(AppManager.initPlatformSdked){ return; }
        AppManager.initPlatformSdked = true;

        Log.i(TAG, "init() 包名: com.valnetor.top.talneza");
        Log.i(TAG, "init() 渠道: xiaomi");
        Log.i(TAG, "init() 版本名: 1.2.0");
        Log.i(TAG, "init() 版本号: 1201");

        if(AppManager.DEV_BUG()){ Toast.makeText(activity,"当前正处于自定义调试模式\n当前正处于自定义调试模式",Toast.LENGTH_LONG).show(); }

        SdkMag.init(activity);
        AppManager.initBaidu(activity);
    }

    public static void setTransponder(Transponder transponder) {
        AppManager.transponder = transponder;
    }

    /**
     * An empty serialized reply is dropped. With no transponder installed the reply is only
     * logged, never thrown, so the caller cannot tell whether it was delivered.
     */
    public static void respondToUniApp(ResponseFormat responseFormat) {
        String res = responseFormat.toJSONString();
        if (res.isEmpty()) return;
        // Read once into a local so the null check and the call use the same instance even if
        // setTransponder runs in between.
        Transponder current = AppManager.transponder;
        if (current == null) Log.e(TAG, "respondToUniApp() 未设置应答器");
        else current.onReceived(res);
    }

    public static String getIP(Activity context) {
        return IP.getIP(context.getBaseContext());
    }

    /**
     * The result comes back through the callback, not a return value: success sends the ids as
     * JSON, failure passes on the SDK's code and message.
     */
    public static void getOAID(UniBridge uniBridge){
        new DeviceIds(new DeviceIds.AppIdsUpdater() {
            @Override
            public void onSuccess(DeviceIds.Ids ids) {
                uniBridge.success(ids.toJSON());
            }
            @Override
            public void onFail(int code, String msg) {
                uniBridge.fail(code, msg);
            }
        }).getOAID(uniBridge.curActivity.getBaseContext());
    }

    /**
     * All seven string fields are required; getString throws on any missing one, so one absent
     * field or malformed JSON yields "json-error".
     */
    public static String getXiaoMiEncryptionData(String data){
        try {
            JSONObject json = new JSONObject(data);
            return new XiaoMiEncryption.Builder()
                    .setImei(json.getString("imei"))
                    .setOaid(json.getString("oaid"))
                    .setUa(json.getString("ua"))
                    .setClientIp(json.getString("clientIp"))
                    .setConvTime(json.getString("convTime"))
                    .setSignKey(json.getString("signKey"))
                    .setEncryptKey(json.getString("encryptKey"))
                    .build()
                    .toString();
        } catch (JSONException e) {
            return "json-error";
        }
    }

    /**
     * The app id comes from manifest meta-data. The OAID is attached only when a lookup succeeds
     * with a non-empty value, and failures are ignored.
     */
    private static void initBaidu(Activity context){
        String appId = Utils.getAndroidManifestMetaDate(context,"BaiduMobAd_STAT_ID");
        StatService.init(context.getBaseContext(), appId, "xiaomi");
        StatService.setAuthorizedState(context.getBaseContext(), false);
        StatService.start(context.getBaseContext());

        new DeviceIds(new DeviceIds.AppIdsUpdater() {
            @Override
            public void onSuccess(DeviceIds.Ids ids) {
                if(!ids.getOAID().isEmpty()){
                    StatService.setOaid(context.getBaseContext(), ids.getOAID());
                }
            }
            @Override
            public void onFail(int code, String msg) {}
        }).getOAID(context.getBaseContext());
    }

    public static String getPackageName() {
        return "com.valnetor.top.talneza";
    }
}
