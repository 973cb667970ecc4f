// Stand-in for the platform (kd.bos): named locks, held in this process only.
package kd.bos.dlock;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

public class DLock implements AutoCloseable {
    private static final Map<String, ReentrantLock> LOCKS = new ConcurrentHashMap<>();

    private final ReentrantLock lock;
    // Holds taken through this handle, released by unlock()/close().
    private int holds;

    private DLock(ReentrantLock lock) {
        this.lock = lock;
    }

    public static DLock create(String name) {
        return new DLock(LOCKS.computeIfAbsent(name, k -> new ReentrantLock()));
    }

    // False when the lock is not acquired within the given milliseconds.
    public boolean tryLock(long millis) {
        try {
            if (lock.tryLock(millis, TimeUnit.MILLISECONDS)) {
                holds++;
                return true;
            }
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    public void unlock() {
        if (holds > 0 && lock.isHeldByCurrentThread()) {
            holds--;
            lock.unlock();
        }
    }

    @Override
    public void close() {
        while (holds > 0 && lock.isHeldByCurrentThread()) {
            unlock();
        }
    }
}
