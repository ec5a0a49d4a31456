package com.android.babylonnative.playground;

import android.text.InputFilter;
import android.text.Spanned;

/**
 * Passes every argument to PlaygroundActivity.limitInput; a null result keeps the input
 * unchanged.
 */
public final class PlaygroundInputFilter implements InputFilter {
    @Override
    public final CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        return PlaygroundActivity.limitInput(source, start, end, dest, dstart, dend);
    }
}
