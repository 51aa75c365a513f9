/*
 * Runs a subclass's work on its own thread in three phases. run is final, so every subclass keeps
 * the same order and reports exactly one end through loopFinish. The flag and the cause are
 * volatile because shutdown is called from other threads while run reads them.
 */
package com.allatix.server;

/**
 * A background thread named by its description: beforeLoop runs once, then runLooper again and
 * again until shutdown or until it throws, then loopFinish once.
 */
public abstract class LoopThreadBase implements Runnable {

    private final Thread mThread;
    private volatile boolean isShutdown;
    private volatile Exception mShutdownCause;

    public LoopThreadBase(String des) {
        mThread = new Thread(this, des);
    }

    public void start() {
        mThread.start();
    }

    @Override
    public final void run() {
        Exception loopException = null;
        try {
            beforeLoop();
            while (!isShutdown) {
                runLooper();
            }
        } catch (Exception e) {
            loopException = e;
        }
        // After a shutdown the loop's own exception only echoes it (a closed stream), so the
        // cause handed to shutdown is reported instead.
        loopFinish(isShutdown ? mShutdownCause : loopException);
    }

    public void shutdown() {
        shutdown(null);
    }

    /**
     * Ends the loop after the current turn; a blocked wait is interrupted, a blocked socket call
     * ends when its socket closes.
     */
    public void shutdown(Exception e) {
        // The cause is written before the volatile flag, so a loop that sees the flag also sees
        // this cause.
        mShutdownCause = e;
        isShutdown = true;
        mThread.interrupt();
    }

    protected abstract void beforeLoop() throws Exception;

    protected abstract void runLooper() throws Exception;

    protected abstract void loopFinish(Exception e);
}
