/*
 * Checks PlaygroundActivity's launch, text bar, back handling, speech and stored preferences by
 * driving the activity and reading what it sent to the page through assertPage and page(). Each
 * test starts from the activity that PlaygroundTestBase sets up; the last one relaunches it to
 * check what reaches the next launch.
 */
package com.android.babylonnative.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.speech.tts.TextToSpeech;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.util.Collections;

import org.junit.Test;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

public class PlaygroundActivityTest extends PlaygroundTestBase {
    @Test
    public void launchGivesThePageItsBootScriptsAndTheBundledScript() {
        // The three boot evals and the bundled script reach the page at launch.
        assertPage("eval gateway-ready.js: window._roHttpAvailable=true;window._roTcpAvailable=true;");
        assertPage("eval content-storage.js: window.RO_CONTENT = ");
        assertPage("eval prefs.js: var _androidPrefs = {};");
        assertPage("loadScript app:///Scripts/experience.js");
    }

    @Test
    public void chatInputIsLimitedCountedAndSubmittedOnce() {
        activity.showTextInput("Mesej Chat:");
        ShadowLooper.idleMainLooper();
        EditText field = PlaygroundActivity.getInputEditText(activity);
        TextView counter = PlaygroundActivity.getChatInputCounter(activity);
        assertEquals(View.VISIBLE, counter.getVisibility());
        field.setText(String.join("", Collections.nCopies(250, "a")));
        // 250 characters are cut to 200, and the counter shows the limit reached.
        assertEquals(200, field.getText().length());
        assertEquals("200/200", counter.getText().toString());
        // 126 two-byte characters make 252 bytes: a 4-byte emoji would pass 254 and is cut whole.
        String accents = String.join("", Collections.nCopies(126, "\u00e9"));
        field.setText(accents + "\ud83d\ude00");
        assertEquals(accents, field.getText().toString());

        field.setText("hai");
        // The pill at index 2 and IME action 4, IME_ACTION_SEND, both submit the text, but only
        // one onTextInputResult reaches the page.
        PlaygroundActivity.getInputPillContainer(activity).getChildAt(2).performClick();
        field.onEditorAction(4);
        assertEquals(1, page().stream().filter(message -> message.startsWith("onTextInputResult")).count());
        assertPage("onTextInputResult hai");
        assertEquals(View.GONE, PlaygroundActivity.getInputPillContainer(activity).getVisibility());
    }

    @Test
    public void backDismissesTheBarThenFinishes() {
        activity.showTextInput("Nama:");
        ShadowLooper.idleMainLooper();
        // A non-chat prompt such as "Nama:" hides the counter.
        assertEquals(View.GONE, PlaygroundActivity.getChatInputCounter(activity).getVisibility());
        activity.onBackPressed();
        // Back with the bar open sends an empty result and keeps the activity.
        assertTrue(page().contains("onTextInputResult "));
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void speechUsesPitchAndRateOrTheDefaultsAndStops() {
        TextToSpeech tts = PlaygroundActivity.getTTS(activity);
        Bundle params = ReflectionHelpers.getField(tts, "mParams");
        activity.speakTTS("Selamat datang", 1.2f, 0);
        ShadowLooper.idleMainLooper();
        assertEquals("Selamat datang", shadowOf(tts).getLastSpokenText());
        // A pitch of 1.2 becomes 120, and a rate of 0 becomes 95.
        assertEquals(120, params.getInt("pitch"));
        assertEquals(95, params.getInt("rate"));
        activity.stopTTS();
        ShadowLooper.idleMainLooper();
        assertTrue(shadowOf(tts).isStopped());

        controller.pause().stop().destroy();
        // After destroy, speaking adds nothing to the spoken list.
        activity.speakTTS("Lagi", 0, 0);
        ShadowLooper.idleMainLooper();
        assertEquals(Collections.singletonList("Selamat datang"), shadowOf(tts).getSpokenTextList());
    }

    @Test
    public void preferencesAreStoredAndReachTheNextViewReady() {
        send("__PREF__:SET:vol:0:5");
        // An empty key and a missing value are ignored, "lama" is removed again, and "0:5" keeps
        // the colon after the key.
        send("__PREF__:SET::kosong");
        send("__PREF__:SET:tiada");
        send("__PREF__:SET:lama:1");
        send("__PREF__:REMOVE:lama");
        assertEquals(Collections.singletonMap("vol", "0:5"),
            activity.getSharedPreferences("ro_armageddon_prefs", 0).getAll());
        ShadowLog.clear();
        relaunch();
        // The stored map reaches the relaunched page as JSON.
        assertPage("eval prefs.js: var _androidPrefs = {\"vol\":\"0:5\"};");
        // The new activity's speech engine has spoken nothing.
        assertNull(shadowOf(PlaygroundActivity.getTTS(activity)).getLastSpokenText());
    }
}
