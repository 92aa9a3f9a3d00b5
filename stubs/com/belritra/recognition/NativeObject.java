// Stand-in for the scanning library's native recognition engine (com.belritra.recognition), whose
// native code cannot be had: a Java replacement that decodes camera frames with ZXing core.
package com.belritra.recognition;

/**
 * An object owned by the engine, known to Java by its handle. release frees it once.
 */
public abstract class NativeObject {

    protected long handle;

    protected NativeObject(long handle) {
        this.handle = handle;
    }

    public long getHandle() {
        return this.handle;
    }

    protected abstract void release(long handle);

    public synchronized void dispose() {
        if (this.handle != 0) {
            release(this.handle);
            this.handle = 0;
        }
    }

    /**
     * An object nobody holds any more is freed.
     */
    @Override
    protected void finalize() throws Throwable {
        dispose();
        super.finalize();
    }
}
