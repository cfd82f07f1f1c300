/*
 * Ignores its activity argument, and running it has no effect.
 */
package app.browser3;

public final class RetryTask implements Runnable
{
    public RetryTask(BrowserActivity activity)
    {
    }

    @Override
    public final void run()
    {
    }
}
