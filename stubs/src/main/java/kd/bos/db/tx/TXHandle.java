// Stand-in for the platform (kd.bos): a transaction handle that only remembers whether it was marked for rollback.
package kd.bos.db.tx;

public class TXHandle {

    private boolean rollback;

    TXHandle() {
    }

    public void commit() {
    }

    public void markRollback() {
        rollback = true;
    }

    public boolean isRollback() {
        return rollback;
    }

    public void close() {
    }
}
