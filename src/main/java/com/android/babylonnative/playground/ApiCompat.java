/*
 * Static wrappers that pass straight through to platform calls. They cover menu-item shortcuts,
 * icon tint, description and tooltip, uniform TextView auto-sizing in pixel units, and registering
 * a receiver for an InstallActivity with the exported flag. They also build a Typeface from a file
 * descriptor and offer bounded waits and a forced stop for a Process. None of the methods hold
 * state, so they can be called in any order from any caller.
 */
package com.android.babylonnative.playground;

import android.content.Context;
import android.content.IntentFilter;
import android.content.res.ColorStateList;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.MenuItem;
import android.widget.TextView;

import com.google.ar.core.InstallActivity;
import com.google.ar.core.e_2;

import java.io.FileDescriptor;
import java.util.concurrent.TimeUnit;

/** Wraps Android-version-specific platform calls. */
public abstract class ApiCompat {
  /**
   * Does nothing and has no side effects.
   */
  public static void noop() {}

  public static void setAlphabeticShortcut(MenuItem item, char shortcut, int modifiers) {
    item.setAlphabeticShortcut(shortcut, modifiers);
  }

  public static void setIconTint(MenuItem item, ColorStateList tint) {
    item.setIconTintList(tint);
  }

  public static void setIconTintMode(MenuItem item, PorterDuff.Mode mode) {
    item.setIconTintMode(mode);
  }

  public static void setContentDescription(MenuItem item, CharSequence description) {
    item.setContentDescription(description);
  }

  public static void setUniformAutoSize(
      TextView view,
      int minimumTextSize,
      int maximumTextSize,
      int granularity) {
    // The minimum, maximum and granularity values are read as raw pixels because the unit passed
    // is COMPLEX_UNIT_PX, not sp or dp.
    view.setAutoSizeTextTypeUniformWithConfiguration(
        minimumTextSize,
        maximumTextSize,
        granularity,
        TypedValue.COMPLEX_UNIT_PX);
  }

  public static void setUniformAutoSizePresets(TextView view, int[] presetSizes) {
    // Each preset size is read in pixels for the same reason as in setUniformAutoSize.
    view.setAutoSizeTextTypeUniformWithPresetSizes(presetSizes, TypedValue.COMPLEX_UNIT_PX);
  }

  public static void setTooltip(MenuItem item, CharSequence tooltip) {
    item.setTooltipText(tooltip);
  }

  public static void setNumericShortcut(MenuItem item, char shortcut, int modifiers) {
    item.setNumericShortcut(shortcut, modifiers);
  }

  public static void registerInstallReceiver(
      InstallActivity activity,
      e_2 receiver,
      IntentFilter intentFilter) {
    // RECEIVER_EXPORTED lets the receiver get broadcasts sent by other apps as well as this one.
    activity.registerReceiver(
        receiver,
        intentFilter,
        Context.RECEIVER_EXPORTED);
  }

  public static Typeface.Builder newTypefaceBuilder(FileDescriptor fileDescriptor) {
    return new Typeface.Builder(fileDescriptor);
  }

  public static boolean waitForProcess(Process process) throws InterruptedException {
    // Returns true if the process ended within 3 seconds and false on timeout, leaving the process
    // running; an interrupt while waiting throws InterruptedException.
    return process.waitFor(3, TimeUnit.SECONDS);
  }

  public static boolean waitForProcessBriefly(Process process) throws InterruptedException {
    // Same as waitForProcess but gives up after 1 second.
    return process.waitFor(1, TimeUnit.SECONDS);
  }

  public static void forceDestroy(Process process) {
    process.destroyForcibly();
  }
}
