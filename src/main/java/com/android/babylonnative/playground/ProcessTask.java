/*
 * Runnable that waits on or stops a Process through ROAppLog. Mode 0 uses the bounded variant, and
 * every other mode value uses the exit variant.
 */
package com.android.babylonnative.playground;

public final class ProcessTask implements Runnable {
    public final int mode;
    public final Process process;

    public ProcessTask(Process process, int mode) {
        this.mode = mode;
        this.process = process;
    }

    @Override
    public final void run() {
        // Only 0 is tested explicitly, so 1 and any other value take the default branch.
        switch (this.mode) {
            case 0:
                ROAppLog.awaitOrStopBounded(this.process);
                return;
            default:
                ROAppLog.awaitOrStopForExit(this.process);
                return;
        }
    }
}
