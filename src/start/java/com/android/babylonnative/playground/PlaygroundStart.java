/*
 * Runs as one long Robolectric test that keeps a live PlaygroundActivity and acts on it, one
 * command per line of standard input, until input ends. Commands open the text bar, type and
 * submit, press back, pause, resume, stop speech, restart or crash-and-restart the activity, print
 * the visible texts, or click a text. Any other line is spoken. After each line, settle() runs the
 * main looper for about a second so that replies from the gateways' threads appear before the next
 * command. The visible texts come from the top window, walked by shown().
 */
package com.android.babylonnative.playground;

import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.app.Dialog;
import android.content.Context;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * The start (start.sh): launches PlaygroundActivity under Robolectric with the app's log on
 * standard output, then plays the page's side, one call a line from standard input.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaygroundStart {
    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        ActivityController<PlaygroundActivity> controller = Robolectric.buildActivity(PlaygroundActivity.class).setup();
        PlaygroundActivity activity = controller.get();
        settle();
        BufferedReader input = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        // settle() runs after every line, before the next one is read.
        for (String line; (line = input.readLine()) != null; settle()) {
            if (line.startsWith("input ")) {
                activity.showTextInput(line.substring(6));
            } else if (line.startsWith("type ")) {
                EditText field = PlaygroundActivity.getInputEditText(activity);
                field.setText(line.substring(5));
                // Submits the text as the keyboard's send key would.
                field.onEditorAction(EditorInfo.IME_ACTION_SEND);
            } else if (line.equals("back")) {
                activity.onBackPressed();
            } else if (line.equals("pause")) {
                controller.pause();
            } else if (line.equals("resume")) {
                controller.resume();
            } else if (line.equals("stop")) {
                activity.stopTTS();
            } else if (line.equals("restart") || line.equals("crash")) {
                if (line.equals("crash")) {
                    // What Android records when the app's process dies of an uncaught exception.
                    ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
                    // Uses this process's pid, so on the next launch the crash reporter finds a
                    // newer crash whose pid matches the saved evidence.
                    shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setPid(Process.myPid())
                        .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(System.currentTimeMillis())
                        .setDescription("crash line of the start").build());
                }
                // The old activity is fully torn down before a new one is built, as at a real
                // relaunch.
                controller.pause().stop().destroy();
                settle();
                controller = Robolectric.buildActivity(PlaygroundActivity.class).setup();
                activity = controller.get();
            } else if (line.equals("screen")) {
                List<String> texts = new ArrayList<>();
                for (TextView view : shown(top(activity))) {
                    CharSequence text = view.getText();
                    // An empty field shows its hint instead, so "screen" still reports the prompt.
                    if (text.length() == 0 && view instanceof EditText) text = view.getHint();
                    if (text != null && text.length() > 0) texts.add(text.toString());
                }
                // Printed joined, e.g. "screen: Laporan ranap | Hantar | Tutup".
                System.out.println("screen: " + String.join(" | ", texts));
            } else if (line.startsWith("click ")) {
                TextView target = null;
                for (TextView view : shown(top(activity))) {
                    // The first text view in tree order whose text matches exactly is clicked.
                    if (target == null && view.getText().toString().equals(line.substring(6))) target = view;
                }
                if (target == null) System.out.println("not on screen: " + line.substring(6));
                else target.performClick();
            } else {
                // Pitch and rate are passed as 0.
                activity.speakTTS(line, 0, 0);
            }
        }
        controller.pause().stop().destroy();
        settle();
    }

    /** The window on top: the dialog that is showing, else the activity's. */
    private static View top(PlaygroundActivity activity) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // A dialog that was dismissed no longer counts, so the activity's window is used.
        return (dialog != null && dialog.isShowing() ? dialog.getWindow() : activity.getWindow()).getDecorView();
    }

    /** Each text view (buttons and fields included) under view that is shown, in order. */
    private static List<TextView> shown(View view) {
        List<TextView> found = new ArrayList<>();
        // A hidden view hides its whole subtree, so none of its children are collected.
        if (!view.isShown()) return found;
        if (view instanceof TextView) found.add((TextView) view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) found.addAll(shown(((ViewGroup) view).getChildAt(i)));
        }
        return found;
    }

    /** Runs the main looper while the gateways' threads answer. */
    private static void settle() throws InterruptedException {
        // 20 rounds of 50 ms give background threads about one second to post work to the looper.
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
