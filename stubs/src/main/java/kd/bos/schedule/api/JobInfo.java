// Stand-in for the platform (kd.bos): a description of a job for the scheduler to run.
package kd.bos.schedule.api;

import java.util.Map;

import kd.bos.lang.Lang;

public class JobInfo {

    private String appId;
    private JobType jobType;
    private String name;
    private Map<String, Object> params;
    private Lang runByLang;
    private Long runByUserId;
    private String taskClassname;

    public void setAppId(String appId) {
        this.appId = appId;
    }

    public void setJobType(JobType jobType) {
        this.jobType = jobType;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setParams(Map<String, Object> params) {
        this.params = params;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public void setRunByLang(Lang runByLang) {
        this.runByLang = runByLang;
    }

    public void setRunByUserId(Long runByUserId) {
        this.runByUserId = runByUserId;
    }

    public void setTaskClassname(String taskClassname) {
        this.taskClassname = taskClassname;
    }

    public String getTaskClassname() {
        return taskClassname;
    }
}
