package util;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Runs doInBackground on a worker thread and onPreExecute and onPostExecute on the main thread.
 * A task runs once; its status moves from PENDING through RUNNING to FINISHED.
 */
public abstract class BackgroundTask<Params, Progress, Result> {
    public enum TaskStatus { PENDING, RUNNING, FINISHED }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();
    private volatile TaskStatus status = TaskStatus.PENDING;
    private volatile boolean cancelled;

    public final TaskStatus getStatus() {
        return status;
    }

    /** A task cancelled before its background work starts never runs it, nor onPostExecute. */
    public final boolean cancel(boolean mayInterruptIfRunning) {
        cancelled = true;
        return status != TaskStatus.FINISHED;
    }

    public void onPreExecute() {
    }

    public abstract Result doInBackground(Params... params);

    public void onPostExecute(Result result) {
    }

    public void onProgressUpdate(Progress... values) {
    }

    @SafeVarargs
    public final BackgroundTask<Params, Progress, Result> execute(final Params... params) {
        if (status != TaskStatus.PENDING) {
            throw new IllegalStateException("A task can be executed only once");
        }
        status = TaskStatus.RUNNING;
        onPreExecute();
        if (cancelled) {
            status = TaskStatus.FINISHED;
            return this;
        }
        final Handler main = new Handler(Looper.getMainLooper());
        EXECUTOR.execute(new Runnable() {
            @Override
            public void run() {
                final Result result = doInBackground(params);
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!cancelled) onPostExecute(result);
                        status = TaskStatus.FINISHED;
                    }
                });
            }
        });
        return this;
    }
}
