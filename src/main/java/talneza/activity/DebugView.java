/*
 * Debug screen whose buttons run the OAID tools by hand and log or show the results. The
 * certificate lives in three places: the app's assets, an OAIDpem folder in internal storage, and
 * a remote copy that can be downloaded into that folder. DeviceIds.PemMag drives the sync, update,
 * read and load buttons, while the static helpers here do raw asset copies, UTF-8 file reads and
 * blocking HTTP downloads. Click handlers run on the UI thread, so the OkHttp download uses
 * enqueue to keep network work off it.
 */
package talneza.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.bun.miitmdid.interfaces.IPermissionCallbackListener;
import com.valnetor.top.talneza.R;

import talneza.utils.DeviceIds;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public class DebugView extends Activity{

    private static String TAG = "【DebugView】";

    private EditText editText;
    private TextView textView;
    /**
     * Alias for this activity, used inside the anonymous listeners and callbacks, where this means
     * the listener.
     */
    Activity that = this;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG,"onCreate");
        // Must come before the findViewById calls; without a layout set they return null.
        setContentView(R.layout.debug);

        this.editText = this.findViewById(R.id.editText);
        // The target where getOAIDcertificate shows the certificate text.
        this.textView = this.findViewById(R.id.textView);

        this.findViewById(R.id.getOAIDcertificate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugView.this.getOAIDcertificate();
            }
        });

        this.findViewById(R.id.setOAIDcertificate).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugView.this.setOAIDcertificate();
            }
        });

        this.findViewById(R.id.downloadFileFromUrl).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugView.this._downloadFileFromUrl();
            }
        });

        this.findViewById(R.id.getOAID).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugView.this.getOAID();
            }
        });

        this.findViewById(R.id.OAIDPermission).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DebugView.this.requestOAIDPermission();
            }
        });

        // The ceshi_ buttons call PemMag directly. 1 syncs the certificate to internal storage, 2
        // updates it, 3 logs the asset and internal copies of the certificate and
        // cert_config.json, and 4 logs the loaded certificate.
        this.findViewById(R.id.ceshi_1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceIds.PemMag pemMag = new DeviceIds.PemMag(that);
                pemMag.syncToInternalStorage();
            }
        });

        this.findViewById(R.id.ceshi_2).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceIds.PemMag pemMag = new DeviceIds.PemMag(that);
                pemMag.updateCert();
            }
        });

        this.findViewById(R.id.ceshi_3).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceIds.PemMag pemMag = new DeviceIds.PemMag(that);
                Log.i(TAG, "证书 assets:"+pemMag.readFromAssetFile(that,"com.valnetor.top.talneza.cert.pem") );
                Log.i(TAG, "证书 assets:"+pemMag.readFromAssetFile(that,"cert_config.json") );
                // Internal copies are found through PemMag.getInternalStorageFile, while the asset
                // reads above take the bare name.
                Log.i(TAG, "证书 内部存储:"+pemMag.readFileFromInternalStorage(that,DeviceIds.PemMag.getInternalStorageFile("com.valnetor.top.talneza.cert.pem")) );
                Log.i(TAG, "证书 内部存储:"+pemMag.readFileFromInternalStorage(that,DeviceIds.PemMag.getInternalStorageFile("cert_config.json")) );
            }
        });

        this.findViewById(R.id.ceshi_4).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DeviceIds.PemMag pemMag = new DeviceIds.PemMag(that);
                Log.i(TAG, "证书:"+pemMag.loadCert());
            }
        });

    }

    /**
     * Shows the internal copy at OAIDpem/<cert name>. If the file is missing or unreadable,
     * setText gets null and the view shows empty text.
     */
    private void getOAIDcertificate(){
        String path = "OAIDpem/" + "com.valnetor.top.talneza.cert.pem";
        String content = DebugView.readFileFromInternalStorage(this, path);
        this.textView.setText(content);
    }

    /**
     * Copies the asset to the same OAIDpem path that getOAIDcertificate reads and creates the
     * folder if needed. Until this runs once, that read shows nothing.
     */
    private void setOAIDcertificate(){
        String path = "OAIDpem/" + "com.valnetor.top.talneza.cert.pem";
        DebugView.copyAssetFileToInternalStorage(this,
                "com.valnetor.top.talneza.cert.pem",
                path
        );
    }

    /**
     * Uses enqueue, so the click returns at once and both callbacks run on an OkHttp worker
     * thread, not the UI thread. Outcomes are only logged.
     */
    private void _downloadFileFromUrl(){

        OkHttpClient client = new OkHttpClient();
        Request request = new Request.Builder()
                .url("https://cdn.example/oaid_pem/com.valnetor.top.talneza.cert.pem")
                .build();

        client.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.i(TAG, "下载失败");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                Log.i(TAG, "下载成功");
                // A non-2xx status throws here and ends the callback before any file is opened.
                if (!response.isSuccessful()) throw new IOException("Unexpected code " + response);
                ResponseBody responseBody = response.body();
                if(responseBody == null) return;
                // Same OAIDpem path the other buttons use. The folder is not created here, so if
                // it does not exist yet, opening the stream fails and only "写入失败" is logged.
                File file = new File(that.getFilesDir(),"OAIDpem/com.valnetor.top.talneza.cert.pem");
                Log.i(TAG, "下载成功"+file);
                try (InputStream inputStream = responseBody.byteStream();
                     FileOutputStream outputStream = new FileOutputStream(file)) {

                    // Streams in 2 KB chunks until read returns -1, so the whole body is never
                    // held in memory at once.
                    byte[] buffer = new byte[2048];
                    int bytesRead;
                    while ((bytesRead = inputStream.read(buffer)) != -1) {
                        outputStream.write(buffer, 0, bytesRead);
                    }

                    outputStream.flush();

                } catch (IOException e) {
                    e.printStackTrace();
                    Log.i(TAG, "写入失败");
                }

            }
        });

    }

    /**
     * Copies an asset byte for byte to filesDir/internalPathname after creating parent folders,
     * and overwrites any existing file. A missing asset or a write error only prints a stack
     * trace, so callers cannot tell the copy failed.
     */
    public static void copyAssetFileToInternalStorage(Context context, String assetName, String internalPathname) {
        try {
            InputStream is = context.getAssets().open(assetName);
            File outFile = new File(context.getFilesDir(), internalPathname);
            outFile.getParentFile().mkdirs();
            try (FileOutputStream fos = new FileOutputStream(outFile)) {
                byte[] buffer = new byte[1024];
                int length;
                while ((length = is.read(buffer)) > 0) {
                    fos.write(buffer, 0, length);
                }
            }
            is.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Decodes the whole file as UTF-8. Because null covers both a missing file and a read error,
     * null alone does not tell the two apart.
     */
    public static String readFileFromInternalStorage(Context context, String filename) {

        File file = new File(context.getFilesDir(), filename);
        if (!file.exists()) return null; // 文件不存在，直接返回null
        try (FileInputStream fis = new FileInputStream(file);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {

            byte[] buffer = new byte[1024];
            int bytesRead;
            while ((bytesRead = fis.read(buffer)) != -1) bos.write(buffer, 0, bytesRead);

            return bos.toString("UTF-8");

        } catch (IOException e) {
            e.printStackTrace();
            return null; // 返回null表示读取文件失败
        }
    }

    /**
     * Blocking: the connection and the copy run on the calling thread. On Android's main thread
     * the network call throws, the catch swallows it and the method returns false. It returns true
     * only for HTTP 200 after the whole body is written, and false for any other status or
     * exception. The parent folder of internalStoragePath must already exist.
     */
    public static boolean downloadFileFromUrl(Context context, String fileUrl, String internalStoragePath) {
        try {
            URL url = new URL(fileUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();

            if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
                // 输入流
                InputStream input = connection.getInputStream();
                File file = new File(context.getFilesDir(), internalStoragePath);
                FileOutputStream output = new FileOutputStream(file);

                byte[] data = new byte[4096];
                int count;
                while ((count = input.read(data)) != -1) {
                    // 写入文件
                    output.write(data, 0, count);
                }

                output.close();
                input.close();
                connection.disconnect();
                return true;
            } else return false;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Logs all ids and the OAID on success; failures are ignored.
     */
    private void getOAID(){
        new DeviceIds(new DeviceIds.AppIdsUpdater() {
            @Override
            public void onSuccess(DeviceIds.Ids ids) {
                Log.i(TAG, "DeviceIds:"+ids.toString());
                Log.i(TAG, "OAID:"+ids.getOAID());
            }
            @Override
            public void onFail(int code, String msg) {}
        }).getOAID(this);
    }

    /**
     * Requests the permission DeviceIds uses for OAID access; each callback only logs its outcome.
     */
    private void requestOAIDPermission(){
        DeviceIds.requestOAIDPermission(this, new IPermissionCallbackListener() {
            @Override
            public void onGranted(String[] strings) {
                Log.i(TAG, "onGranted:"+strings.toString());
            }
            @Override
            public void onDenied(List<String> list) {
                Log.i(TAG, "onDenied:"+list.toString());
            }
            @Override
            public void onAskAgain(List<String> list) {
                Log.i(TAG, "onAskAgain:"+list.toString());
            }
        });
    }
}
