package com.welbenex.ecs.libcall;

import com.welbenex.ecs.api.ICallTarget;
import com.welbenex.ecs.api.IDatatype;

/**
 * This libcall allocates a pool holding the requested number of locks.
 * Only one pool of locks is supported. If no pool exists yet and the
 * requested count is at least one, the pool is created and the
 * condition code is set to CCE; otherwise the condition code is set
 * to CCG.
 */

public class GETLOCRIN implements ICallTarget {

    private static final Object masterLock = new Object();
    private static LockObject[] locks = null;

    /**
     * Gets a lock by index.
     */
    public static final LockObject getLock(int index) {
        // No bounds or null check is made. This throws when no pool is allocated or the index is
        // outside 0 to count-1.
        return locks[index];
    }

    /**
     * Returns a status depending on the state of the locks. If the locks
     * are not yet allocated, returns STATUS_FREE_NONE; if any of them is
     * still held, returns STATUS_FREE_LOCKED; otherwise returns
     * STATUS_FREE_GRANTED. Allocated locks are released in either case.
     */
    public static final int freeLocks() {
        // masterLock guards both allocation and freeing of the pool, so freeLocks and the call
        // method never interleave.
        synchronized(masterLock) {
            if (locks == null) {
                return STATUS_FREE_NONE;
            } else {
                // Allocated, so we check for held locks
                for (int i = 0; i < locks.length; i++) {
                    if (locks[i] != null && locks[i].isLocked()) {
                        // The pool is dropped even when a lock is held. Threads still holding
                        // LockObject references keep them, but getLock can no longer reach them.
                        locks = null;
                        return STATUS_FREE_LOCKED;
                    }
                }
                // None held; release them all
                locks = null;
                return STATUS_FREE_GRANTED;
            }
        }
    }
    // Possible freeLocks statuses
    public static final int STATUS_FREE_LOCKED = 1;
    public static final int STATUS_FREE_GRANTED = 2;
    public static final int STATUS_FREE_NONE = 0;

    public GETLOCRIN() {
    }


    public java.lang.Object call(
        boolean[] set, java.lang.Object args[])
        throws java.lang.Throwable {

        // argument[0] holds the number of locks
        if ((args != null) && args.length >= 1
            && args[0] != null) {
            // A count of zero or less is refused with CCG and no pool is created.
            int lockCount = ((IDatatype) args[0]).toInt();
            synchronized (masterLock) {
                // A second allocation while a pool exists is refused. The existing pool is left
                // unchanged.
                if (locks == null && lockCount >= 1) {
                    //setup locks, then update condition code
                    locks = new LockObject[lockCount];
                    for (int i = 0; i < lockCount; i++) {
                        locks[i] = new LockObject();
                    }
                    CONDITION_CODE.setCCE();
		} else {
                    //lock already allocated or bad count
                    CONDITION_CODE.setCCG();
                }
            }
        }
        // Always returns null. The result is reported only through the condition code.
        return null;
    }


    /**
     * A simple lock that is not bound to a synchronized block, so it
     * can be taken in one call and released in a later one by the
     * thread that holds it.
     */
    public static class LockObject {
        // Is it locked?
        boolean locked = false;
        // What currently holds this lock?
        private Thread lockThread = null;


        /**
         * Grants an exclusive lock for the current thread. If
         * the current thread already holds the lock, then
         * #true is immediately returned.
         * @return true iff the lock could be immediately gotten
         */
        public boolean lockConditional() {
            Thread currentThread = Thread.currentThread();
            synchronized (this) {
                // This lock is reentrant for the owning thread but has no hold count. One unlock
                // releases it however many times it was locked.
                if (locked && lockThread != currentThread) {
                    return false;
                } else {
                    lockThread = currentThread;
                    locked = true;
                    return true;
                }
            }
        }


        /**
         * Grants an exclusive lock for the current thread. If another
         * thread has this lock, the current thread waits
         * on the lock until it is granted.
         * @return true once the lock is held, false if the wait was interrupted
         */
        public boolean lockUnconditional() {
            Thread currentThread = Thread.currentThread();
            synchronized (this) {
                // A loop, not a single check, so the thread waits again if it wakes while another
                // thread still holds the lock.
                while (locked && lockThread != currentThread) {
                    try {
                        wait();
                    } catch (Throwable e) {
                        return false;
                    }
                }
                // Either free or already held by us
                lockThread = currentThread;
                locked = true;
                return true;
            }
        }


        /**
         * Unlocks the lock, signalling a waiting
         * thread to receive it.
         * Nothing is changed when
         * this thread does not hold the lock.
         * @return true iff unlocking was successful
         */
        public boolean unlock() {
            synchronized (this) {
                Thread currentThread = Thread.currentThread();
                if (locked && lockThread == currentThread) {
                    // notify wakes one waiter. This is enough, because a single release can
                    // satisfy only one thread.
                    notify();
                    lockThread = null;
                    locked = false;
                    return true;
                } else
                    // Cannot unlock without first locking ...
                    return false;
            }
        }


        /**
         * Synchronized so the value read reflects the last lock or unlock made under the monitor.
         */
        public boolean isLocked() {
            synchronized (this) {
                return locked;
            }
        }


        /**
         * This read is not synchronized, so it may not see the latest owner set by another thread.
         */
        public Thread getThread() {
            return lockThread;
        }
    }
}
