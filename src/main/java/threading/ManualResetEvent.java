package threading;

/**
 * A wait handle that, once set, releases every waiter until it is reset.
 */
public class ManualResetEvent {
    private boolean signaled;

    public ManualResetEvent(boolean signaled) {
        this.signaled = signaled;
    }

    public synchronized void set() {
        signaled = true;
        notifyAll();
    }

    public synchronized void reset() {
        signaled = false;
    }

    /**
     * Waits until the event is set.
     */
    public synchronized boolean waitOne() throws InterruptedException {
        while (!signaled)
            wait();
        return true;
    }

    /**
     * Waits at most timeout ms; returns whether the event is set.
     */
    public synchronized boolean waitOne(long timeout) throws InterruptedException {
        long end = System.currentTimeMillis() + timeout;
        for (long left = timeout; !signaled && left > 0; left = end - System.currentTimeMillis())
            wait(left);
        return signaled;
    }
}
