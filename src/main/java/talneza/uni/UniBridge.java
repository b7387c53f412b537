/*
 * Holds one call's context: the activity, the call's arguments parsed from a JSON string, and a
 * Callback for the reply. Each reply is delivered twice with the same JSON string, first to
 * onSuccess or onFail and then to onComplete. The callback must be non-null, since success and
 * fail call it directly.
 */
package talneza.uni;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * data的值完全是自定义的
 * 失败时只返回 errCode, errMsg
 */
public class UniBridge {
    private static final String TAG = "【UniBridge】";

    public Activity curActivity = null;
    public JSONObject data = null;
    private Callback callback = null;

    public UniBridge(Activity activity, String data, Callback callback){
        this.curActivity = activity;
        this.callback = callback;
        try {
            this.data = new JSONObject(data);
        } catch (JSONException e) {
            e.printStackTrace();
            // Unparsable input falls back to an empty object, so data is never null after
            // construction.
            this.data = new JSONObject();
        }
    }

    public void success(JSONObject data){
        this.callback.onSuccess(data.toString());
        this.callback.onComplete(true, data.toString());
    }

    /**
     * The failure JSON carries only errCode and errMsg; a null errMsg leaves its key out, because
     * JSONObject.put removes a key when given null.
     */
    public void fail(Number errCode, String errMsg){
        JSONObject data = new JSONObject();
        try {
            data.put("errCode", errCode);
            data.put("errMsg", errMsg);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        this.callback.onFail(data.toString());
        this.callback.onComplete(false, data.toString());
    }
}
