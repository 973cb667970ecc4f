// Stand-in for the sister module (kd.swc.hsbp): progress of a cost allocation run, kept in the cache.
package kd.swc.hsbp.business.costallocation.entity;

public class CostAllocationProgressInfo {
    private int total;
    private int finish;
    private int fail;
    private int status;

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

    public int getFail() {
        return fail;
    }

    public void setFail(int fail) {
        this.fail = fail;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }
}
