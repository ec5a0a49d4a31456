/*
 * Routes a dialog button click to one of three ROCrashReporter handlers. The handler is fixed by
 * kind at construction: 0 goes to the positive handler, 1 to the neutral one, and any other value
 * to the negative one. The reporter and message captured here are passed along with the dialog and
 * the button index.
 */
package com.android.babylonnative.playground;

import android.content.DialogInterface;

public final class CrashDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final ROCrashReporter reporter;
    public final String message;

    public CrashDialogClickListener(ROCrashReporter reporter, String message, int kind) {
        this.kind = kind;
        this.reporter = reporter;
        this.message = message;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (this.kind) {
            case 0:
                ROCrashReporter.onReportDialogPositive(this.reporter, this.message, dialog, which);
                break;
            case 1:
                ROCrashReporter.onReportDialogNeutral(this.reporter, this.message, dialog, which);
                break;
            default:
                ROCrashReporter.onReportDialogNegative(this.reporter, this.message, dialog, which);
                break;
        }
    }
}
