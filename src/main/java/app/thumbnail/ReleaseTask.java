/*
 * Delivers one request through its loader thread, then returns one permit to that thread's
 * permits. The permit is returned after normal completion, after a swallowed Exception, and before
 * any other Throwable is rethrown.
 */
package app.thumbnail;

public final class ReleaseTask implements Runnable {
    public final ImageLoader.LoaderThread owner;
    public final ImageRequest request;

    public ReleaseTask(ImageLoader.LoaderThread owner, ImageRequest request) {
        this.owner = owner;
        this.request = request;
    }

    @Override
    public final void run() {
        ImageLoader.LoaderThread loaderThread = this.owner;
        try {
            ImageLoader.LoaderThread.deliver(loaderThread, this.request);
        } catch (Exception e) {
        } catch (Throwable t) {
            loaderThread.permits.release(1);
            throw t;
        }
        loaderThread.permits.release(1);
    }
}
