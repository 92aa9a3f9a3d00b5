/*
 * Every method locks the same monitor, and signal() wakes all waiters at once.
 */
package app.util;

/**
 * A gate threads wait on: await() blocks while the signal is reset and returns at once while it
 * is signaled. It stays signaled until reset() is called.
 */
public class Signal {

    private boolean signaled;

    public Signal(boolean signaled) {
        this.signaled = signaled;
    }

    public synchronized void await() throws InterruptedException {
        // A loop, not an if, so a spurious wakeup or a reset before the thread resumes sends it
        // back to waiting.
        while (!signaled) {
            wait();
        }
    }

    public synchronized void signal() {
        signaled = true;
        notifyAll();
    }

    public synchronized void reset() {
        signaled = false;
    }

    public synchronized boolean isSignaled() {
        return signaled;
    }
}
