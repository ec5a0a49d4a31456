package com.android.babylonnative.playground;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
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
        for (String line; (line = input.readLine()) != null; settle()) {
            if (line.startsWith("input ")) {
                activity.showTextInput(line.substring(6));
            } else if (line.startsWith("type ")) {
                EditText field = PlaygroundActivity.getInputEditText(activity);
                field.setText(line.substring(5));
                field.onEditorAction(EditorInfo.IME_ACTION_SEND);
            } else if (line.equals("back")) {
                activity.onBackPressed();
            } else if (line.equals("pause")) {
                controller.pause();
            } else if (line.equals("resume")) {
                controller.resume();
            } else {
                activity.speakTTS(line, 0, 0);
            }
        }
        controller.pause().stop().destroy();
        settle();
    }

    /** Runs the main looper while the gateways' threads answer. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
    }
}
