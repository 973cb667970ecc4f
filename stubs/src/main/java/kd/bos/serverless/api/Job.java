// Stand-in for the platform (kd.bos): a serverless job the module implements.
package kd.bos.serverless.api;

public interface Job {

    void execute(String jobId, Object arg);
}
