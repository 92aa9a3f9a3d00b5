/*
 * A single-method handle whose finish ends the session a listener received.
 */
package lib.scan.core.api;

/**
 * Lets a listener end the scan session it was handed.
 */
public interface SessionControl {
    void finish();
}
