package app.cache;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 线程池
 */
public class TaskPool {
    private static TaskPool instance;
    private ExecutorService executor;

    private TaskPool() {
        // At most 20 handlers run at once; further requests wait in the pool's queue until a
        // thread is free.
        executor = Executors.newFixedThreadPool(20);
    }

    public static TaskPool getInstance() {
        if (instance == null) {
            synchronized (TaskPool.class) {
                if (instance == null) {
                    instance = new TaskPool();
                }
            }
        }
        return instance;
    }

    public static void execute(Runnable runnable) {
        getInstance().executor.execute(runnable);
    }

    public static void shutdown() {
        synchronized (TaskPool.class) {
            if (instance != null) {
                // Clearing instance lets a later execute call build a fresh pool after shutdown.
                instance.executor.shutdownNow();
                instance = null;
            }
        }
    }
}
