/*
 * Opens the system share sheet for one local file and silently does nothing if the file is missing
 * or unreadable. On API 24 and above the file is exposed through FileProvider with the authority
 * "<package>.fileprovider", which needs a matching provider entry in the manifest. Older versions
 * use a plain file Uri.
 */
package talneza.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileShareUtils {
    public static void shareFile(Activity activity, String filePath, String mimeType, String title) {
        File file = new File(filePath);
        if (file.exists() && file.canRead()) {
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= 24) {
                fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", file);
            } else {
                fileUri = Uri.fromFile(file);
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(mimeType); // Set the MIME type
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant temporary read permission to the file
            activity.startActivity(Intent.createChooser(shareIntent, title));
        }
    }
}
