// Stand-in for the platform (kd.bos): thread pools, all run through the host's tracked executors.
package kd.bos.threads;

import java.util.concurrent.ExecutorService;

import kd.bos.host.Async;

public class ThreadPools {
    // Returns at once; the task runs on a pool thread and its outcome is only logged.
    public static void executeOnce(String name, Runnable task) {
        Async.run(task);
    }

    public static ExecutorService newExecutorService(String name, int threads) {
        return Async.pool(name, threads);
    }
}
