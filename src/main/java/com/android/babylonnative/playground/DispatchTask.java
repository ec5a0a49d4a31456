/*
 * One Runnable type that covers six actions, each taking a single target. The kind value picks the
 * action, and the target is cast to the type that action needs, so a kind paired with a target of
 * the wrong type fails with ClassCastException only when run. Kind 5 is what
 * ROScriptUpdater.startChecks schedules; it lands in the default branch, as does any kind above 4.
 */
package com.android.babylonnative.playground;

import android.widget.Button;

import java.net.Socket;

public final class DispatchTask implements Runnable {
    /**
     * Selects the action in run(): 0 to 4 map to explicit cases and every other value to the
     * scheduled script check.
     */
    public final int kind;
    public final Object target;

    public DispatchTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                ROAppLog.readOwnLog((ROAppLog) this.target);
                return;
            case 1:
                ROCrashReporter.resetButton((Button) this.target);
                return;
            case 2:
                ROGatewayTCP.closeSocketSafely((Socket) this.target);
                return;
            case 3:
                ROGatewayTCP.pumpAndHeartbeat((ROGatewayTCP) this.target);
                return;
            case 4:
                ((ROGatewayTCP.Session) this.target).connectAndRead();
                return;
            default:
                ROScriptUpdater.runScheduledCheck((ROScriptUpdater) this.target);
                return;
        }
    }
}
