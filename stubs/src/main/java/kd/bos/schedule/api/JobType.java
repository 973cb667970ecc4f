// Stand-in for the platform (kd.bos): kinds of scheduled job.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
