package logging;

import java.util.concurrent.Executors;

import app.util.UtilBase.NamedThreadFactory;

/**
 * Loading this class starts a single-thread pool named "LogUtils"; no reference to the pool is
 * kept.
 */
public final class LogExecutor {
    // Creates a single-thread pool named "LogUtils" when the class is loaded.
    static {
        Executors.newFixedThreadPool(1, new NamedThreadFactory("LogUtils", 0));
    }
}
