// Stand-in for the platform (kd.bos): submits a serverless job; runs the Job class the module registers under its name.
package kd.bos.serverless.api;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import kd.bos.context.RequestContext;
import kd.bos.host.Async;

public class JobSubmitter {

    // The module's registration: "job name=Job class".
    private static final String JOBS = "kd/swc/hscs/jobs.properties";

    // The timeout is not enforced: the job runs to its end on another thread.
    public void submit(final JobRequest request, int timeoutSeconds) {
        String jobClass = jobs().getProperty(request.getJobName());
        if (jobClass == null) {
            throw new IllegalStateException("No serverless job registered as " + request.getJobName());
        }
        final Job job;
        try {
            job = (Job) Class.forName(jobClass).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Cannot create job " + jobClass, e);
        }
        final RequestContext ctx = RequestContext.get();
        Async.run(new Runnable() {
            @Override
            public void run() {
                RequestContext.copyAndSet(ctx);
                job.execute(request.getJobid(), request.getParam());
            }
        });
    }

    private static Properties jobs() {
        Properties props = new Properties();
        try (InputStream in = JobSubmitter.class.getClassLoader().getResourceAsStream(JOBS)) {
            if (in != null) {
                props.load(in);
            }
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read " + JOBS, e);
        }
        return props;
    }
}
