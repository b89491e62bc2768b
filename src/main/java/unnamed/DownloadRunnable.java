/*
 * Carries a download request to an executor thread and starts the download there through
 * MainActivity.
 */
package unnamed;

import dev.fenvirix.fenvirix.MainActivity;

/**
 * Runs one queued download on an executor thread. action selects the body; a download is the only
 * one, so every value starts it from its first try.
 */
public final class DownloadRunnable implements Runnable {
    public final MainActivity activity;
    public final DownloadRequest request;
    public final int action;

    public DownloadRunnable(MainActivity activity, DownloadRequest request, int action) {
        this.activity = activity;
        this.request = request;
        this.action = action;
    }

    @Override
    public final void run() {
        DownloadRequest task = this.request;
        // Every run passes 0 as the last argument, the first-try value, whatever action holds.
        this.activity.startDownload(task.id, task.url, task.fileName, task.headers, 0);
    }
}
