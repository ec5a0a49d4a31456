/*
 * Starts PlaygroundActivity under Robolectric before each test and tears it down after, against
 * one GatewayServer that is shared by every test in the JVM and serves the temporary folder held
 * in served. What the page receives is read back from ShadowLog entries tagged "BabylonNative".
 * replies() pulls the JSON argument out of each "<callback>.onNative(" message, and reply() and
 * await() poll the main looper until a match turns up. send() drives the activity through
 * speakTTS, and relaunch() swaps in a fresh activity within one test.
 */
package com.android.babylonnative.playground;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gateway.GatewayServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Launches PlaygroundActivity as the start does, against one gateway stand-in for the whole run,
 * and reads what the page receives from the stand-in view's log.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PlaygroundTestBase {
    /**
     * Set once, when the gateway first starts; tests put files under it for GET requests, and the
     * gateway keeps POST bodies in its posted/ subfolder.
     */
    static Path served;
    private static GatewayServer gateway;
    ActivityController<PlaygroundActivity> controller;
    PlaygroundActivity activity;

    @Before
    public void launch() throws Exception {
        // Static and never closed, so the server and its two listening ports outlive each test;
        // building it again would try to bind the same ports a second time.
        if (gateway == null) {
            served = Files.createTempDirectory("gateway");
            gateway = new GatewayServer(served);
        }
        // Clearing first means page(), replies() and assertPage() see only this test's messages.
        ShadowLog.clear();
        relaunch();
    }

    @After
    public void finish() {
        // A test may already have closed the activity itself, as ROCrashReporterTest does; this
        // check keeps it from being destroyed twice.
        if (!activity.isDestroyed()) controller.pause().stop().destroy();
    }

    void relaunch() {
        // The log is not cleared here, so callers that need only the new launch's messages clear
        // it themselves.
        if (controller != null) finish();
        controller = Robolectric.buildActivity(PlaygroundActivity.class).setup();
        activity = controller.get();
    }

    /** Messages the stand-in view and native side logged, in order. */
    static List<String> page() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("BabylonNative")) messages.add(item.msg);
        return messages;
    }

    /**
     * Polls up to 750 times with a 20 ms sleep, about 15 s plus work time. Each round runs pending
     * main-looper tasks. A null or Boolean.FALSE result keeps waiting, so a Supplier<Boolean>
     * condition works as well as a lookup.
     */
    static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** Every reply that the page got through window.<callback>.onNative, in order. */
    static List<JSONObject> replies(String callback) {
        List<JSONObject> found = new ArrayList<>();
        // For a message containing RO_PACK.onNative({"id":2});}catch, the text between the prefix
        // and ");}catch" is {"id":2}. The end is the first ");}catch" anywhere in the message.
        String prefix = callback + ".onNative(";
        for (String message : page()) {
            int start = message.indexOf(prefix);
            if (start < 0) continue;
            try {
                found.add(new JSONObject(message.substring(start + prefix.length(), message.indexOf(");}catch"))));
            } catch (JSONException error) {
                throw new AssertionError(error);
            }
        }
        return found;
    }

    /** Waits for the first reply through window.<callback>.onNative that matches. */
    static JSONObject reply(String callback, Predicate<JSONObject> match) throws InterruptedException {
        // The whole log is re-read on every poll, so a reply logged before this call also matches;
        // the first match in log order wins.
        return await(() -> replies(callback).stream().filter(match).findFirst().orElse(null));
    }

    /** What the page sends through speakTTS, as the engine would. */
    void send(String text) {
        activity.speakTTS(text, 0, 0);
    }

    static void assertPage(String fragment) {
        // The fragment doubles as the failure message.
        assertTrue(fragment, page().stream().anyMatch(message -> message.contains(fragment)));
    }
}
