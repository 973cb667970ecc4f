// Stand-in for the platform (kd.bos): the scheduler; runs a realtime job's task class on another thread.
package kd.bos.schedule.executor;

import java.util.Map;
import java.util.concurrent.atomic.AtomicLong;

import kd.bos.context.RequestContext;
import kd.bos.host.Async;
import kd.bos.schedule.api.JobInfo;

public class JobClient {

    private static final AtomicLong TASK_IDS = new AtomicLong();

    /**
     * The task runs with a copy of the caller's context, and the job's user, language, app and
     * type are ignored, unlike the platform's scheduler.
     */
    public static String dispatch(JobInfo job) {
        final AbstractTask task;
        try {
            task = (AbstractTask) Class.forName(job.getTaskClassname()).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create task " + job.getTaskClassname(), e);
        }
        final Map<String, Object> params = job.getParams();
        final RequestContext ctx = RequestContext.get();
        Async.run(new Runnable() {
            @Override
            public void run() {
                RequestContext.copyAndSet(ctx);
                task.execute(RequestContext.get(), params);
            }
        });
        return String.valueOf(TASK_IDS.incrementAndGet());
    }
}
