package androidx.browser.trusted;

import app.download.DownloadQueueManager;
import download.DownloadRequest;

/**
 * Runnables taking an owner and one argument.
 */
public final class d_2 implements Runnable {

    public final Object owner;
    public final Object arg;
    public final int kind;

    public d_2(Object owner, Object arg, int kind) {
        this.owner = owner;
        this.arg = arg;
        this.kind = kind;
    }

    @Override
    public void run() {
        switch (kind) {
            case 21:
                // a command received by the download service goes to the queue
                DownloadQueueManager.getInstance().dispatchRequest((DownloadRequest) arg);
                break;
        }
    }
}
