/*
 * Opens the DebugView screen on top of the given activity; the intent is built from the
 * application context.
 */
package talneza;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import talneza.activity.DebugView;

public class DebuggingScripts {

    private static final String TAG = "【DebuggingScripts】";

    public static void showDebugPage(Activity activity){
        Log.i(TAG,"showDebugPage-"+activity.toString());
        Intent intent = new Intent(activity.getApplicationContext(), DebugView.class);
        activity.startActivity(intent);
    }
}
