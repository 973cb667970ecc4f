// Stand-in for the sister module (kd.swc.hsbp): progress of refreshing the calc persons of a task, kept in the cache.
package kd.swc.hsbp.business.refreshperson.entity;

import java.util.Date;
import java.util.Set;

public class CalPersonRefreshProgressInfo {
    private Date startDate;
    private Set<Long> addIds;
    private Set<Long> delIds;
    private Set<Long> updateIds;
    private int updateTotal;
    private int updateFinish;
    private int progress;
    private boolean showInProgress;
    private int status;

    public Date getStartDate() {
        return startDate;
    }

    public void setStartDate(Date startDate) {
        this.startDate = startDate;
    }

    public Set<Long> getAddIds() {
        return addIds;
    }

    public void setAddIds(Set<Long> addIds) {
        this.addIds = addIds;
    }

    public Set<Long> getDelIds() {
        return delIds;
    }

    public void setDelIds(Set<Long> delIds) {
        this.delIds = delIds;
    }

    public Set<Long> getUpdateIds() {
        return updateIds;
    }

    public void setUpdateIds(Set<Long> updateIds) {
        this.updateIds = updateIds;
    }

    public int getUpdateTotal() {
        return updateTotal;
    }

    public void setUpdateTotal(int updateTotal) {
        this.updateTotal = updateTotal;
    }

    public int getUpdateFinish() {
        return updateFinish;
    }

    public void setUpdateFinish(int updateFinish) {
        this.updateFinish = updateFinish;
    }

    public int getProgress() {
        return progress;
    }

    public void setProgress(int progress) {
        this.progress = progress;
    }

    public boolean isShowInProgress() {
        return showInProgress;
    }

    public void setShowInProgress(boolean showInProgress) {
        this.showInProgress = showInProgress;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
