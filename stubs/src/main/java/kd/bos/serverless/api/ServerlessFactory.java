// Stand-in for the platform (kd.bos): entry point of serverless job submission.
package kd.bos.serverless.api;

public class ServerlessFactory {

    public static JobSubmitter createSubmitter() {
        return new JobSubmitter();
    }
}
