package pro.caltalio.weather.services;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Runs tasks off the calling thread, one after another on a single background thread.
 */
public class TaskExecutor {
    private static final Executor executor = Executors.newSingleThreadExecutor();

    public static void execute(Runnable task) {
        executor.execute(task);
    }
}
