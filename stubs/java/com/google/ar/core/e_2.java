// Stand-in for ARCore's install broadcast receiver (ARCore is not served here): only what
// ApiCompat names.
package com.google.ar.core;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class e_2 extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
    }
}
