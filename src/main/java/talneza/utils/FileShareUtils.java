package talneza.utils;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import java.io.File;

public class FileShareUtils {
    /**
     * Does nothing if the file is missing or unreadable.
     */
    public static void shareFile(Activity activity, String path4file, String typeFile, String title) {
        File imagePath = new File(path4file);
        if (imagePath.exists() && imagePath.canRead()) {
            Uri fileUri;
            if (Build.VERSION.SDK_INT >= 24) {
                fileUri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".fileprovider", imagePath);
            } else {
                fileUri = Uri.fromFile(imagePath);
            }
            Intent shareIntent = new Intent();
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType(typeFile); // Set the MIME type
            shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION); // Grant temporary read permission to the file
            activity.startActivity(Intent.createChooser(shareIntent, title));
        }
    }
}
