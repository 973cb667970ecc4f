// Stand-in for the platform (kd.bos): a request to run a named serverless job with one argument.
package kd.bos.serverless.api;

import java.io.Serializable;
import java.util.concurrent.atomic.AtomicLong;

public class JobRequest {

    private static final AtomicLong JOB_IDS = new AtomicLong();

    private final String jobName;
    private final Serializable param;
    private final String jobid;

    public JobRequest(String jobName, Serializable param) {
        this.jobName = jobName;
        this.param = param;
        this.jobid = jobName + "-" + JOB_IDS.incrementAndGet();
    }

    String getJobName() {
        return jobName;
    }

    public String getJobid() {
        return jobid;
    }

    public Object getParam() {
        return param;
    }
}
