/*
 * Fetches device identifiers (OAID, VAID, AAID) through the mdid SDK and keeps the SDK's
 * certificate current. getDeviceIds first initialises the certificate from PemMag.loadCert, then
 * sets a timeout, then starts the SDK with this object as the listener. Identifiers arrive in
 * onSupport, which copies them into an Ids and passes it to the AppIdsUpdater. Start codes other
 * than the async and sync success codes go to its onFail. PemMag keeps a cert file and a version
 * config under the app's files directory, seeds them from assets, and can replace them with a
 * download. That download runs on OkHttp background callbacks.
 */
package talneza.utils;

import android.content.Context;
import android.util.Log;

import com.bun.miitmdid.core.MdidSdkHelper;
import com.bun.miitmdid.interfaces.IIdentifierListener;
import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.bun.miitmdid.interfaces.IdSupplier;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceIds implements IIdentifierListener {
    public static final String TAG = "【OAID】";
    /**
     * Passed unchanged as the second argument of MdidSdkHelper.InitSdk, so it must be set before
     * getDeviceIds is called.
     */
    public boolean isSDKLogOn = false;
    /**
     * Public alias of PemMag.ASSET_FILE_CERT, so both names give the same asset file name.
     */
    public static final String ASSET_FILE_NAME_CERT = PemMag.ASSET_FILE_CERT;//替换成自己项目里的证书文件名。
    /**
     * Per instance, not static: a failed InitCert is retried on every getDeviceIds call until it
     * returns true, and a new DeviceIds starts over with a fresh attempt.
     */
    private boolean isCertInit = false;

    /**
     * Receives the results: onFail with a start code or 1001, and onSuccess with the Ids built in
     * onSupport.
     */
    private final AppIdsUpdater appIdsUpdater;

    /**
     * 构造函数
     */
    public DeviceIds(AppIdsUpdater appIdsUpdater) {
        this.appIdsUpdater = appIdsUpdater;
    }

    /**
     * Each of these three wrappers asks the SDK for exactly one identifier kind by setting one of
     * the three flags.
     */
    public void getOAID(Context context) {
        getDeviceIds(context, true, false, false);
    }
    public void getVAID(Context context) {
        getDeviceIds(context, false, true, false);
    }
    public void getAAID(Context context) {
        getDeviceIds(context, false, false, true);
    }

    /**
     * Steps run in a fixed order: certificate init, global timeout, then InitSdk. The int returned
     * by InitSdk picks the path. The async code means onSupport is called later, and the sync code
     * is only logged. Every other code goes to onFail, and one code first starts a certificate
     * update.
     */
    public void getDeviceIds(Context context, boolean getOAID, boolean getVAID, boolean getAAID) {
        // 首次调用时用内部存储或 assets 中的证书初始化
        if (!isCertInit) {
            try {
                // loadCert prefers the copy in internal storage, which a download can replace, and
                // otherwise uses the bundled asset. InitCert's boolean is stored, so a success
                // skips this block on later calls.
                isCertInit = MdidSdkHelper.InitCert(context,new PemMag(context).loadCert());
            } catch (Error e) {//部分厂商设备上，因为不兼容等问题，接口调用可能抛出异常
                e.printStackTrace();
            }
            if (!isCertInit) {
                Log.w(TAG, "getDeviceIds: cert init failed");
            }
        }

        // Stays 0 when InitSdk throws an Error, so a crash inside the SDK falls through to the
        // final branch and reports onFail(0, "result fail").
        int errCode = 0;
        try {//部分厂商设备上，因为不兼容等问题，接口调用可能抛出异常
            //参数为： 全局超时时间（单位毫秒）
            MdidSdkHelper.setGlobalTimeout(5000);
        }catch (Error e){
            e.printStackTrace();
        }

        try {//部分厂商设备上，因为不兼容等问题，接口调用可能抛出异常
            // Passing this registers onSupport as the listener; the returned int is only a start
            // status, not the identifiers themselves.
            errCode = MdidSdkHelper.InitSdk(context, isSDKLogOn, getOAID, getVAID, getAAID, this);
        }catch (Error e){
            e.printStackTrace();
        }

        Log.i(TAG, "code:" + errCode);
        if (errCode == 1008614) {//获取接口是异步的，结果会在返回的 IIdentifierListener (this是也) 的 onSupport 方法中回调
            Log.i(TAG, "result ok (async)");
        } else if (errCode == 1008610) {
            Log.i(TAG, "result ok (sync)");
        } else if (errCode == 1008616) {// 此时尝试更新证书
            // updateCert returns at once and downloads in the background, so failure is still
            // reported here. The new cert is read only by loadCert, which runs only while
            // isCertInit is false, for example in a fresh DeviceIds.
            new PemMag(context).updateCert();
            appIdsUpdater.onFail(errCode, "result fail");
        } else {
            appIdsUpdater.onFail(errCode, "result fail");
        }
    }

    /**
     * 构造对应callback
     *
     * @param supplier
     */
    @Override
    public void onSupport(IdSupplier supplier) {//获取接口是异步的，结果会在这个函数中返回
        // A null supplier is reported as failure code 1001 instead of producing an Ids.
        if (supplier == null) {
            Log.w(TAG, "onSupport: supplier is null");
            appIdsUpdater.onFail(1001, "supplier is null");
            return;
        }

        if (appIdsUpdater == null) {
            Log.w(TAG,"onSupport: callbackListener is null");
            return;
        }

        // Each setter returns the same Ids, so the chain copies all six supplier values at this
        // moment into one object.
        Ids ids = new Ids()
                .setOAID(supplier.getOAID())
                .setVAID(supplier.getVAID())
                .setAAID(supplier.getAAID())
                .setSupported(supplier.isSupported())
                .setLimited(supplier.isLimited())
                .setSupportRequestOAIDPermission(supplier.isSupportRequestOAIDPermission());

        Log.w(TAG,"onSupport:" + ids.toString());
        appIdsUpdater.onSuccess(ids);
    }

    /**
     * Static pass-through to the SDK that uses neither isCertInit nor appIdsUpdater; the outcome
     * goes only to permissionListener.
     */
    public static void requestOAIDPermission(Context context, IPermissionCallbackListener permissionListener) {
        MdidSdkHelper.requestOAIDPermission(context, permissionListener);
    }

    /**
     * Reads any asset as text through a temporary PemMag and returns "" if the asset cannot be
     * read.
     */
    public static String loadPemFromAssetFile(Context context, String assetName) {
        return new PemMag(context).readFromAssetFile(context, assetName);
    }

    /**
     * Non-static inner class, so it can only be created from a DeviceIds instance, as onSupport
     * does. Unset ids stay "" and unset flags stay false. The setters store whatever they are
     * given, including null.
     */
    public class Ids {
        private String _oaid = "";
        private String _aaid = "";
        private String _vaid = "";
        private boolean _isSupported = false;
        private boolean _isLimited = false;
        private boolean _isSupportRequestOAIDPermission = false;

        public Ids setOAID(String oaid){
            this._oaid = oaid;
            return this;
        }

        public Ids setAAID(String aaid){
            this._aaid = aaid;
            return this;
        }

        public Ids setVAID(String vaid){
            this._vaid = vaid;
            return this;
        }

        public Ids setSupported(boolean isSupported){
            this._isSupported = isSupported;
            return this;
        }

        public Ids setLimited(boolean isLimited){
            this._isLimited = isLimited;
            return this;
        }

        public Ids setSupportRequestOAIDPermission(boolean isSupportRequestOAIDPermission){
            this._isSupportRequestOAIDPermission = isSupportRequestOAIDPermission;
            return this;
        }

        public String getOAID(){
            return this._oaid;
        }

        public String getAAID(){
            return this._aaid;
        }

        public String getVAID(){
            return this._vaid;
        }

        public boolean isSupported(){
            return this._isSupported;
        }

        public boolean isLimited(){
            return this._isLimited;
        }

        public boolean isSupportRequestOAIDPermission(){
            return this._isSupportRequestOAIDPermission;
        }

        /**
         * A JSONException is only logged, so a partly filled object can be returned. A null id
         * leaves its key out, because JSONObject.put removes a key when given null.
         */
        public JSONObject toJSON(){
            JSONObject data = new JSONObject();
            try {
                data.put("oaid", getOAID());
                data.put("aaid", getAAID());
                data.put("vaid", getVAID());
                data.put("isSupported", isSupported());
                data.put("isLimited", isLimited());
                data.put("isSupportRequestOAIDPermission", isSupportRequestOAIDPermission());
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return data;
        }

        @Override
        public String toString() {
            return toJSON().toString();
        }
    }

    /**
     * Result sink for getDeviceIds. onFail codes are either InitSdk's return value (0 when it
     * threw) or 1001 for a null supplier.
     */
    public interface AppIdsUpdater {
        void onSuccess(Ids ids);

        void onFail(int code, String errMsg);
    }

    /**
     * Manages two files, a cert and a JSON version config, in two places: bundled assets and
     * copies under filesDir/OAIDpem/. Under one fixed app key, the config holds versionName and
     * versionCode, and the remote one also holds downloadUrl. compareVersions on these configs
     * decides whether the assets or a download replace the stored cert.
     */
    public static class PemMag {
        Context _context;
        /**
         * The same names serve as asset names and, under OAIDpem/, as stored file names.
         */
        public static final String ASSET_FILE_CERT = "com.valnetor.top.talneza.cert.pem";
        public static final String ASSET_FILE_CERT_CONFIG = "cert_config.json";

        public PemMag(Context context){
            this._context = context;
        }

        /**
         * Returns a path relative to filesDir; for example "cert_config.json" becomes
         * "OAIDpem/cert_config.json".
         */
        public static String getInternalStorageFile(String file) {
            return "OAIDpem/" + file;
        }

        /**
         * syncToInternalStorage returns true only when the stored cert is kept, and then that copy
         * is read. Otherwise the assets were just copied over, or a copy was attempted, and the
         * asset text is returned directly, which still works if the copy failed.
         */
        public String loadCert() {
            if(syncToInternalStorage())
                return readFileFromInternalStorage(_context, getInternalStorageFile(ASSET_FILE_CERT));
            else return readFromAssetFile(_context, ASSET_FILE_CERT);
        }

        /**
         * Static, so the count is shared by every PemMag in the process. Only the first updateCert
         * call starts a download; later calls return at once, even if that first download failed.
         */
        private static int updateCert_count = 0;
        public void updateCert() {
            updateCert_count ++;
            if (updateCert_count > 1)
                return;

            downloadConfig();
        }

        /**
         * Asynchronous: fetches the remote config and compares it with the stored one. If the
         * remote is newer, or nothing is stored, it copies the remote versionCode and versionName
         * into the local config. It then hands that merged text to downloadCert, which saves it
         * after the cert.
         */
        private void downloadConfig() {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder()
                    .url("https://mp-YOUR_SPACE_ID.cdn.bspapp.com/oaid_pem/cert_config.json")
                    .build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 处理请求失败的情况
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    // OkHttp counts 2xx statuses as successful; any other status ends the callback
                    // with an IOException, so nothing is written.
                    if (!response.isSuccessful())
                        throw new IOException("Unexpected code " + response);

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) return;

                    String responseData = responseBody.string();
                    // compareVersions returns false for an empty local config, so the isEmpty test
                    // below is what lets a first download through. Example: with local versionName
                    // 1.0 and code 2 against remote 1.0 and code 3, the names match,
                    // compareVersions is false, and nothing is downloaded.
                    String localConfig = readFileFromInternalStorage(_context, getInternalStorageFile(ASSET_FILE_CERT_CONFIG));

                    // 远端版本更新，或本地尚无配置时才下载
                    if (!compareVersions(responseData, localConfig) && !localConfig.isEmpty()) {
                        return;
                    } else if (localConfig.isEmpty()) {
                        // Seeds an empty object under the app key, so the getJSONObject call below
                        // succeeds on a first download.
                        localConfig = "{\"com.valnetor.top.talneza\":{}}";
                    }

                    try {
                        JSONObject remoteJson = new JSONObject(responseData);
                        JSONObject localJson = new JSONObject(localConfig);
                        // A missing app key, versionCode, versionName or downloadUrl throws a
                        // JSONException, which is only logged, so no cert download starts. Only
                        // the two version fields are copied, and any other local fields are kept.
                        JSONObject remoteApp = remoteJson.getJSONObject("com.valnetor.top.talneza");
                        JSONObject localApp = localJson.getJSONObject("com.valnetor.top.talneza");
                        localApp.put("versionCode", remoteApp.getInt("versionCode"));
                        localApp.put("versionName", remoteApp.getString("versionName"));
                        downloadCert(remoteApp.getString("downloadUrl"), localJson.toString());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            });
        }

        /**
         * Streams the response body straight into the stored cert file, overwriting it, and then
         * records newConfig as the stored config.
         */
        private void downloadCert(String url, String newConfig) {
            OkHttpClient okHttpClient = new OkHttpClient();
            Request request = new Request.Builder().url(url).build();

            okHttpClient.newCall(request).enqueue(new Callback() {
                @Override
                public void onFailure(Call call, IOException e) {
                    // 处理请求失败的情况
                    e.printStackTrace();
                }

                @Override
                public void onResponse(Call call, Response response) throws IOException {
                    if (!response.isSuccessful())
                        throw new IOException("Unexpected code " + response);

                    ResponseBody responseBody = response.body();
                    if (responseBody == null) return;

                    InputStream is = null;

                    File file = new File(_context.getFilesDir(), getInternalStorageFile(ASSET_FILE_CERT));
                    file.getParentFile().mkdirs(); // 确保父目录存在

                    try {
                        is = responseBody.byteStream();
                        try (FileOutputStream fos = new FileOutputStream(file)) {

                            byte[] buffer = new byte[2048];
                            int bytesRead;
                            while ((bytesRead = is.read(buffer)) != -1) {
                                fos.write(buffer, 0, bytesRead);
                            }
                            fos.flush();
                            // Runs only after the copy loop and flush finish, inside the same try
                            // block. An IOException during the transfer therefore skips it and
                            // leaves the stored version numbers unchanged.
                            saveJsonToFile(newConfig, getInternalStorageFile(ASSET_FILE_CERT_CONFIG));
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
        }

        /**
         * Returns true only when a stored cert exists and the asset config is not newer by
         * compareVersions. Every other path copies both asset files over the stored ones and
         * returns false. If the stored cert exists but the stored config is missing, config_ls is
         * "", compareVersions returns false, and the stored cert is kept.
         */
        public boolean syncToInternalStorage() {//若本地内置的ASSET_FILE_CERT比内部存储的文件中的versionCode更高，则同步到内部储存
            File file = new File(_context.getFilesDir(), getInternalStorageFile(ASSET_FILE_CERT));
            if (file.exists()) {  // 文件存在

                String config_as = readFromAssetFile(_context, ASSET_FILE_CERT_CONFIG);
                String config_ls = readFileFromInternalStorage(_context, getInternalStorageFile(ASSET_FILE_CERT_CONFIG));

                if (compareVersions(config_as, config_ls)) {
                    //同步到内部储存
                    copyAssetFileToInternalStorage(_context, ASSET_FILE_CERT, getInternalStorageFile(ASSET_FILE_CERT));
                    copyAssetFileToInternalStorage(_context, ASSET_FILE_CERT_CONFIG, getInternalStorageFile(ASSET_FILE_CERT_CONFIG));
                } else {
                    return true;
                }
            } else {  // 文件不存在
                // 创建文件
                copyAssetFileToInternalStorage(_context, ASSET_FILE_CERT, getInternalStorageFile(ASSET_FILE_CERT));
                copyAssetFileToInternalStorage(_context, ASSET_FILE_CERT_CONFIG, getInternalStorageFile(ASSET_FILE_CERT_CONFIG));
            }
            return false;
        }

        /**
         * Overwrites the target file. Naming myInput in the try-with-resources closes the asset
         * stream along with the output. Errors are only logged, and the caller gets no result.
         */
        private void copyAssetFileToInternalStorage(Context context, String assetFileName, String newFileName) {
            InputStream myInput;
            try {
                myInput = context.getAssets().open(assetFileName);

                // 指定你的文件存储位置
                File file = new File(context.getFilesDir(), newFileName);
                file.getParentFile().mkdirs(); // 确保父目录存在

                try (myInput; FileOutputStream myOutput = new FileOutputStream(file)) {
                    // Transfer bytes from the input file to the output file
                    byte[] buffer = new byte[1024];
                    int length;
                    while ((length = myInput.read(buffer)) > 0) {
                        myOutput.write(buffer, 0, length);
                    }
                }
            } catch (FileNotFoundException e) {
                // 处理文件未找到的情况
                e.printStackTrace();
            } catch (IOException e) {
                // 处理 IOException
                e.printStackTrace();
            }
        }

        /**
         * Reads line by line and adds '\n' after each line, so a file with no final newline gains
         * one and "\r\n" endings become "\n". Returns "" when the asset cannot be read, which
         * compareVersions treats as no config.
         */
        public String readFromAssetFile(Context context, String fromFile) {
            try (InputStream inputStream = context.getAssets().open(fromFile);
                 BufferedReader in = new BufferedReader(new InputStreamReader(inputStream))) {
                StringBuilder str = new StringBuilder();
                String line;
                while ((line = in.readLine()) != null) {
                    str.append(line).append('\n');
                }
                return str.toString();
            } catch (IOException ex) {
                Log.e(TAG, "loadPemFromAssetFile failed");
                return "";
            }
        }

        /**
         * Decodes the raw bytes as UTF-8 with no line changes. Returns "" both for a missing file
         * and for a read error.
         */
        public String readFileFromInternalStorage(Context context, String fileName) {
            File file = new File(context.getFilesDir(), fileName);
            if (!file.exists()) return "";

            try (FileInputStream fis = new FileInputStream(file);
                 ByteArrayOutputStream buffer = new ByteArrayOutputStream()) {
                int nRead;
                byte[] data = new byte[1024];
                while ((nRead = fis.read(data)) != -1) {
                    buffer.write(data, 0, nRead);
                }
                return buffer.toString("UTF-8");
            } catch (IOException e) {
                e.printStackTrace();
            }
            return "";
        }

        /**
         * Overwrites the file (append is false) but does not create parent directories. It relies
         * on OAIDpem/ already existing, which downloadCert ensures before calling it.
         */
        public void saveJsonToFile(String jsonString, String newFileName) {
            File file = new File(_context.getFilesDir(), newFileName);

            try (BufferedWriter writer = new BufferedWriter(new FileWriter(file, false))) {
                writer.write(jsonString);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        /**
         * True only when the remote is strictly newer: versionName must differ and the remote
         * versionCode must be greater. Example: remote 1.1/3 against local 1.0/2 gives true, 1.1/3
         * against 1.1/2 gives false because the names match, and 1.1/2 against 1.0/3 gives false.
         * Empty input, bad JSON or a missing key also gives false.
         */
        public boolean compareVersions(String config_remote, String config_local) {
            if (config_remote.isEmpty() || config_local.isEmpty()) return false;

            try {
                JSONObject remoteJson = new JSONObject(config_remote);
                JSONObject localJson = new JSONObject(config_local);
                JSONObject remoteApp = remoteJson.getJSONObject("com.valnetor.top.talneza");
                JSONObject localApp = localJson.getJSONObject("com.valnetor.top.talneza");

                String versionNameRemote = remoteApp.getString("versionName");
                String versionNameLocal = localApp.getString("versionName");

                if (versionNameRemote.equals(versionNameLocal)) return false;
                return remoteApp.getInt("versionCode") > localApp.getInt("versionCode");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return false;
        }

    }
}
