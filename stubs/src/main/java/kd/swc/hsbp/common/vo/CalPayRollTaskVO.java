// Stand-in for the sister module (kd.swc.hsbp): the payroll task data the person filters read.
package kd.swc.hsbp.common.vo;

import java.util.Date;

public class CalPayRollTaskVO {
    private Long id;
    private Date startdate;
    private Date enddate;
    private Long ruleId;
    private String taskType;

    public Date getStartdate() {
        return startdate;
    }

    public void setStartdate(Date startdate) {
        this.startdate = startdate;
    }

    public Date getEnddate() {
        return enddate;
    }

    public void setEnddate(Date enddate) {
        this.enddate = enddate;
    }

    public Long getRuleId() {
        return ruleId;
    }

    public void setRuleId(Long ruleId) {
        this.ruleId = ruleId;
    }

    public String getTaskType() {
        return taskType;
    }

    public void setTaskType(String taskType) {
        this.taskType = taskType;
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }
}
