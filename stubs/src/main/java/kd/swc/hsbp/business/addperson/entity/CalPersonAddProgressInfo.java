// Stand-in for the sister module (kd.swc.hsbp): progress of adding calc persons to a task, kept in the cache.
package kd.swc.hsbp.business.addperson.entity;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalPersonAddProgressInfo {
    private int total;
    private int finish;
    private int success;
    private int fail;
    private int remain;
    private int status;
    private int pageSize;
    private Date startDate;
    private Date endDate;
    private Map<Long, String> failMap = new HashMap<>();
    private Map<String, List<Long>> failIds;
    private List<Long> fileIds;

    public int getTotal() {
        return total;
    }

    public void setTotal(int total) {
        this.total = total;
    }

    public int getFinish() {
        return finish;
    }

    public void setFinish(int finish) {
        this.finish = finish;
    }

    public int getSuccess() {
        return success;
    }

    public void setSuccess(int success) {
        this.success = success;
    }

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getRemain() {
        return remain;
    }

    public void setRemain(int remain) {
        this.remain = remain;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public int getPageSize() {
        return pageSize;
    }

    public void setPageSize(int pageSize) {
        this.pageSize = pageSize;
    }

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Date getEndDate() {
        return endDate;
    }

    public void setEndDate(Date endDate) {
        this.endDate = endDate;
    }

    public Map<Long, String> getFailMap() {
        return failMap;
    }

    public void setFailMap(Map<Long, String> failMap) {
        this.failMap = failMap;
    }

    public Map<String, List<Long>> getFailIds() {
        return failIds;
    }

    public void setFailIds(Map<String, List<Long>> failIds) {
        this.failIds = failIds;
    }

    public List<Long> getFileIds() {
        return fileIds;
    }

    public void setFileIds(List<Long> fileIds) {
        this.fileIds = fileIds;
    }
}
