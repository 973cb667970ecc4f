// Stand-in for the platform (kd.bos), host machinery: every asynchronous hop runs here so the host can wait for it.
package kd.bos.host;

import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

public final class Async {
    private static final Log LOG = LogFactory.getLog(Async.class);
    // Tasks queued or running in any tracked executor.
    private static final AtomicInteger PENDING = new AtomicInteger();
    private static final Map<String, ExecutorService> POOLS = new ConcurrentHashMap<>();
    // Unbounded pool for one-off tasks: a new thread whenever none is idle, so nothing waits on a busy pool.
    private static final ExecutorService SHARED = new Tracked("async", 0, Integer.MAX_VALUE,
            new SynchronousQueue<Runnable>());

    private Async() {
    }

    public static void run(Runnable task) {
        SHARED.execute(task);
    }

    public static <T> Future<T> submit(Callable<T> task) {
        return SHARED.submit(task);
    }

    // One fixed-size pool per name; submit, invokeAll and execute all go through the tracked execute().
    public static ExecutorService pool(String name, int threads) {
        int n = Math.max(1, threads);
        return POOLS.computeIfAbsent(name, k -> new Tracked(k, n, n, new LinkedBlockingQueue<Runnable>()));
    }

    // Waits until nothing has been queued or running for a short settle time (tasks spawn tasks).
    public static boolean awaitIdle(long timeoutMillis) {
        long end = System.currentTimeMillis() + timeoutMillis;
        int quiet = 0;
        while (System.currentTimeMillis() < end) {
            quiet = PENDING.get() == 0 ? quiet + 1 : 0;
            if (quiet >= 5) {
                return true;
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return PENDING.get() == 0;
    }

    private static final class Tracked extends ThreadPoolExecutor {
        private final String name;

        Tracked(String name, int core, int max, BlockingQueue<Runnable> queue) {
            super(core, max, 30L, TimeUnit.SECONDS, queue);
            this.name = name;
            AtomicInteger count = new AtomicInteger();
            setThreadFactory(r -> {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            });
            if (core > 0) {
                allowCoreThreadTimeOut(true);
            }
        }

        @Override
        public void execute(Runnable task) {
            PENDING.incrementAndGet();
            try {
                super.execute(() -> {
                    try {
                        task.run();
                    } catch (Throwable t) {
                        LOG.error("task failed in pool " + name, t);
                    } finally {
                        PENDING.decrementAndGet();
                    }
                });
            } catch (RuntimeException e) {
                PENDING.decrementAndGet();
                throw e;
            }
        }
    }
}
