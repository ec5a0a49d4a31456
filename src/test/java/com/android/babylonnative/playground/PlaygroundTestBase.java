package com.android.babylonnative.playground;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import gateway.GatewayServer;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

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
    static Path served;
    private static GatewayServer gateway;
    ActivityController<PlaygroundActivity> controller;
    PlaygroundActivity activity;

    @Before
    public void launch() throws Exception {
        if (gateway == null) {
            served = Files.createTempDirectory("gateway");
            gateway = new GatewayServer(served);
        }
        ShadowLog.clear();
        relaunch();
    }

    @After
    public void finish() {
        controller.pause().stop().destroy();
    }

    void relaunch() {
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

    static <T> T await(Supplier<T> found) throws InterruptedException {
        for (int i = 0; i < 750; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            T value = found.get();
            if (value != null && !Boolean.FALSE.equals(value)) return value;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }

    /** The n-th (from 0) reply that the page got through window.<callback>.onNative. */
    static JSONObject reply(String callback, int n) throws Exception {
        String prefix = callback + ".onNative(";
        String text = await(() -> {
            int seen = 0;
            for (String message : page()) {
                int start = message.indexOf(prefix);
                if (start >= 0 && seen++ == n) return message.substring(start + prefix.length(), message.indexOf(");}catch"));
            }
            return null;
        });
        return new JSONObject(text);
    }

    static void assertPage(String fragment) {
        assertTrue(fragment, page().stream().anyMatch(message -> message.contains(fragment)));
    }
}
