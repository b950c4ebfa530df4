package common;

import android.content.Context;

import java.io.File;

/**
 * Removes, off the main thread, a file still left on disk after its item was deleted. A content
 * Uri (its row and file are already gone through MediaDeleteHelper) or null leaves nothing to do.
 */
public class FileDeleteTask {
    public FileDeleteTask(Context context, String path) {
        if (path == null || path.contains("://")) {
            return;
        }
        new Thread(() -> new File(path).delete()).start();
    }
}
