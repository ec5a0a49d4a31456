// Stand-in for the engine's view (the 3D/JS engine is not rebuilt here): it logs what the page
// would be given and calls onViewReady once when attached to its window.
package com.library.babylonnative;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class BabylonView extends View {
    private static final String TAG = "BabylonNative";
    private final ViewDelegate delegate;
    private boolean ready;

    static {
        // The engine's native side, with PlaygroundActivity.nativeOnTextInputResult.
        System.loadLibrary("babylonnative");
    }

    public interface ViewDelegate {
        void onViewReady();
    }

    public BabylonView(Context context, ViewDelegate delegate) {
        super(context);
        this.delegate = delegate;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!ready) {
            ready = true;
            delegate.onViewReady();
        }
    }

    public void eval(String script, String name) {
        Log.i(TAG, "eval " + name + ": " + script);
    }

    public void loadScript(String url) {
        Log.i(TAG, "loadScript " + url);
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    }
}
