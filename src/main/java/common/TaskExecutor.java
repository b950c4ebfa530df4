package common;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs a Task's doInBackground on a background thread, then hands its result to onPostExecute
 * on the main thread.
 */
public final class TaskExecutor {

    private static final ExecutorService executor = Executors.newSingleThreadExecutor();

    private TaskExecutor() {
    }

    public static void execute(Task task) {
        executor.execute(() -> {
            Object result = task.doInBackground();
            new Handler(Looper.getMainLooper()).post(() -> task.onPostExecute(result));
        });
    }

    public abstract static class Task {
        public abstract Object doInBackground();

        public abstract void onPostExecute(Object result);
    }
}
