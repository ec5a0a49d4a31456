/*
 * Like DispatchTask, but each action takes two arguments, target and second. Kind 0 sends a
 * request string to ROContentInstaller, kind 1 updates a crash-report button, and kind 2 hands a
 * report string to ROCrashReporter. Any other kind runs a session write loop on an OutputStream.
 * Both arguments are cast when run() executes, so a mismatched pair fails only at that point.
 */
package com.android.babylonnative.playground;

import android.widget.Button;

import java.io.OutputStream;

public final class PairDispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object second;

    public PairDispatchTask(Object target, Object second, int kind) {
        this.kind = kind;
        this.target = target;
        this.second = second;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ROContentInstaller.dispatchRequest((ROContentInstaller) this.target, (String) this.second);
                return;
            case 1:
                ROCrashReporter.updateButton((ROCrashReporter) this.target, (Button) this.second);
                return;
            case 2:
                ROCrashReporter.handleReport((ROCrashReporter) this.target, (String) this.second);
                return;
            default:
                ROGatewayTCP.Session.runWriteLoop((ROGatewayTCP.Session) this.target, (OutputStream) this.second);
                return;
        }
    }
}
