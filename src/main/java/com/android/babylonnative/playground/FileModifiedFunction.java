package com.android.babylonnative.playground;

import java.io.File;
import java.util.function.ToLongFunction;

/**
 * The argument must be a File. A missing file yields 0.
 */
public final class FileModifiedFunction implements ToLongFunction {
    @Override
    public final long applyAsLong(Object file) {
        return ((File) file).lastModified();
    }
}
