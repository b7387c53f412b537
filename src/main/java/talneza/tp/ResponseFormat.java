/*
 * Turns the public fields into one JSON string holding a header, an optional error object and
 * optional data. An errorCode of -9999 and a null errorMsg both mean unset, and the error object
 * is added only when at least one of the two is set.
 */
package talneza.tp;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class ResponseFormat {
    private static final String TAG = "【RespondFormat】";
    public String header = "";
    public HashMap data_map = null;
    public JSONObject data_json = null;

    public int errorCode = -9999;
    public String errorMsg = null;

    public String toJSONString() {
        // Without a header nothing is built: the problem is logged and "" is returned instead of
        // JSON.
        if (this.header.isEmpty()){
            Log.e(TAG, "toJSONString() 缺少标头");
            return "";
        }

        Map info = new HashMap();
        Map error = new HashMap();
        info.put("header", this.header);
        if (this.errorCode != -9999)
            error.put("errorCode", this.errorCode);
        if (this.errorMsg != null)
            error.put("errorMsg", this.errorMsg);
        if (!error.isEmpty())
            info.put("error", error);
        if (this.data_map != null)
            info.put("data", this.data_map);
        // Checked after data_map, so when both are set, data_json replaces data_map under the
        // "data" key.
        if (this.data_json != null)
            info.put("data", this.data_json);

        return new JSONObject(info).toString();
    }
}
