// Stand-in for the host platform: how a job of the task runner is run.
package kd.bos.schedule.api;

public enum JobType {
    REALTIME
}
