/*
 * Checks that ROAppLog.safeText redacts secrets, URLs and emails before it truncates and maps null
 * to an empty string. Also checks that forExit keeps evidence lines near the crash time, sorted by
 * time, and reports "unavailable" when there is no evidence.
 */
package com.android.babylonnative.playground;

import static org.junit.Assert.assertEquals;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ROAppLogTest {
    @Test
    public void safeTextRedactsBeforeItTruncates() {
        assertEquals("password=[redacted] Bearer [redacted] [URL] [email]",
            ROAppLog.safeText("password: hunter2 Bearer abc.def https://example.com/a?b=1 ali@example.com", 200));
        // Truncating first to 20 characters would keep fourteen x's after "token="; redacting
        // first gives "token=[redacted]", which at 16 characters fits.
        assertEquals("token=[redacted]", ROAppLog.safeText("token=" + "x".repeat(100), 20));
        assertEquals("", ROAppLog.safeText(null, 10));
    }

    @Test
    public void forExitKeepsTheWindowSortedByTime() throws Exception {
        long crashAt = 1_000_000_000L;
        JSONArray lines = new JSONArray();
        for (long offset : new long[] {-5_000, -130_000, -60_000, 2_000, 500}) {
            lines.put(new JSONObject().put("at", crashAt + offset).put("level", "I").put("tag", "RO_EVENT").put("text", "t" + offset));
        }
        JSONObject evidence = new JSONObject().put("app_log", new JSONObject().put("lines", lines));
        JSONObject log = ROAppLog.forExit(1, 1, crashAt, evidence);
        assertEquals("available", log.getString("status"));
        JSONArray kept = log.getJSONArray("lines");
        assertEquals("t-60000 t-5000 t500", kept.getJSONObject(0).getString("text") + " "
            + kept.getJSONObject(1).getString("text") + " " + kept.getJSONObject(2).getString("text"));
        assertEquals(3, kept.length());

        assertEquals("unavailable", ROAppLog.forExit(1, 1, crashAt, null).getString("status"));
    }
}
