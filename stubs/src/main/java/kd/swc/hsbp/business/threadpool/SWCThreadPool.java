// Stand-in for the sister module (kd.swc.hsbp): a named thread pool over one of the host's tracked executors.
package kd.swc.hsbp.business.threadpool;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import kd.bos.context.RequestContext;

public class SWCThreadPool {
    private final ExecutorService executor;

    SWCThreadPool(ExecutorService executor) {
        this.executor = executor;
    }

    public void execute(Runnable task) {
        executor.execute(task);
    }

    // Runs the task with the given request context set on the pool thread.
    public void execute(Runnable task, RequestContext ctx) {
        executor.execute(() -> {
            RequestContext.copyAndSet(ctx);
            task.run();
        });
    }

    public <T> Future<T> submit(Callable<T> task) {
        return executor.submit(task);
    }

    // Blocks until every task has finished.
    public <T> List<Future<T>> invokeAll(Collection<? extends Callable<T>> tasks) throws InterruptedException {
        return executor.invokeAll(tasks);
    }
}
