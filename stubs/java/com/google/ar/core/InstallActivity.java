// Stand-in for ARCore's install activity (ARCore is not served here): only what ApiCompat names.
package com.google.ar.core;

import android.app.Activity;

public class InstallActivity extends Activity {
}
