package sync;

import pool.ObjectPool;

// Object pool whose acquire and release are guarded by a lock.
public final class SynchronizedCache extends ObjectPool {
    public final Object lock;

    public SynchronizedCache() {
        super(12, 1);
        this.lock = new Object();
    }

    @Override
    public final Object acquire() {
        // The lock covers the whole pool operation, so a concurrent acquire and release never
        // interleave inside the pool.
        synchronized (this.lock) {
            return super.acquire();
        }
    }

    @Override
    public final boolean release(Object obj) {
        synchronized (this.lock) {
            return super.release(obj);
        }
    }
}
