package common;

import android.content.Context;
import android.net.Uri;

import java.io.File;

/**
 * Removes, off the main thread, a file still on disk after its item was deleted. The argument is a
 * file path or a Uri string; a content Uri whose row is already gone, or null, leaves nothing to do.
 */
public class FileDeleteTask {
    public FileDeleteTask(Context context, String file) {
        if (file == null || context == null) {
            return;
        }
        Context appContext = context.getApplicationContext();
        new Thread(() -> {
            try {
                String path = file.contains("://") ? EditFileHelper.getPath(appContext, Uri.parse(file)) : file;
                if (path != null) {
                    new File(path).delete();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }).start();
    }
}
