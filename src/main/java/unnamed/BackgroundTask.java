/*
 * Runs subclass work off the main thread on one cached thread pool that every task shares, then
 * posts the result step through a Handler on the context's main looper. The volatile cancelled
 * flag is read on both threads, so calling cancel() from the UI stops a task that hasn't begun and
 * skips onPostExecute afterwards.
 */
package unnamed;

import android.content.Context;
import android.os.Handler;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread, then onPostExecute on the main thread unless the task
 * was cancelled first.
 */
public abstract class BackgroundTask {
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private final Handler mainHandler;
    private volatile boolean cancelled;

    public BackgroundTask(Context context) {
        mainHandler = new Handler(context.getMainLooper());
    }

    protected abstract void doInBackground();

    protected void onPostExecute() {
    }

    public void start() {
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                if (cancelled) return;
                doInBackground();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) onPostExecute();
                    }
                });
            }
        });
    }

    public void cancel() {
        cancelled = true;
    }
}
