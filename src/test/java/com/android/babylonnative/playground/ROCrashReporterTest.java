/*
 * Covers the crash-report flow. Evidence in ro_reports/evidence.json and an ActivityManager exit
 * record with the same pid become report-<timestamp>.json on the next launch. A dialog then offers
 * to send it, and sending POSTs it to the gateway and removes the file. Other tests check that
 * page "__REPORT__" events and a TCP link failure reach the evidence on pause. They also check
 * that the "__REPORT_UI__" dialog toggles auto-send and sends a session report. posted() finds a
 * sent body by searching the gateway's posted folder.
 */
package com.android.babylonnative.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ViewGroup;
import android.widget.Button;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager.ApplicationExitInfoBuilder;
import org.robolectric.shadows.ShadowAlertDialog;

public class ROCrashReporterTest extends PlaygroundTestBase {
    /**
     * Returns null when no body matches, or when posted/ does not exist yet and Files.list throws,
     * so await() keeps polling.
     */
    static String posted(String fragment) {
        try (Stream<Path> files = Files.list(served.resolve("posted"))) {
            return files.map(file -> {
                try {
                    return new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
                } catch (Exception error) {
                    throw new AssertionError(error);
                }
            }).filter(body -> body.contains(fragment)).findFirst().orElse(null);
        } catch (Exception error) {
            return null;
        }
    }

    @Test
    public void anEarlierCrashBecomesAReportThatHantarSends() throws Exception {
        // The first activity is closed before the evidence and exit record are seeded, so only the
        // relaunch reads them, as after a real crash.
        finish();
        // Five seconds in the past, with the log line one second before that, inside the window
        // that forExit keeps.
        long crashAt = System.currentTimeMillis() - 5_000;
        File reports = new File(RuntimeEnvironment.getApplication().getFilesDir(), "ro_reports");
        JSONObject line = new JSONObject().put("at", crashAt - 1_000).put("level", "I").put("tag", "RO_EVENT")
            .put("text", "warp map=geffen");
        // Files.write does not create parent folders, so ro_reports must already exist at this
        // point.
        Files.write(new File(reports, "evidence.json").toPath(), new JSONObject().put("pid", 4242)
            .put("app_log", new JSONObject().put("lines", new org.json.JSONArray().put(line)))
            .toString().getBytes(StandardCharsets.UTF_8));
        ActivityManager manager = (ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE);
        // The pid matches the evidence file's pid. REASON_CRASH is 4, which the sent report is
        // later checked to carry as "reason":4.
        shadowOf(manager).addApplicationExitInfo(ApplicationExitInfoBuilder.newBuilder().setPid(4242)
            .setReason(ApplicationExitInfo.REASON_CRASH).setTimestamp(crashAt).setDescription("boom").build());
        relaunch();

        // Named from the exit record's timestamp.
        File report = new File(reports, "report-" + crashAt + ".json");
        AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        // Read only after the dialog appears, so the report must be saved by the time it is
        // offered.
        String saved = new String(Files.readAllBytes(report.toPath()), StandardCharsets.UTF_8);
        assertTrue(saved, saved.contains("warp map=geffen") && saved.contains("\"pid\":4242"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The report file goes away once it has been sent; the body found in posted/ carries the
        // exit reason.
        await(() -> !report.exists());
        assertTrue(posted("warp map=geffen").contains("\"reason\":4"));
    }

    @Test
    public void pageEventsAndTcpFailuresReachTheEvidence() throws Exception {
        // The second, non-JSON event must not stop the later events from reaching the evidence.
        send("__REPORT__:{\"event\":\"skill\",\"map\":\"prontera\",\"skill\":28,\"x\":150,\"y\":180}");
        send("__REPORT__:not json");
        GatewayTest.connect(this, 30, GatewayTest.enterTcp(this, 13));
        GatewayTest.event(30, "connected", 0);
        // Code 1 is not declared in lengths, so its echo ends the link.
        send("__TCP__:{\"id\":30,\"action\":\"send\",\"data\":\"AQAAAA==\"}");
        GatewayTest.event(30, "closed", 0);
        // Pausing is what writes the evidence. The loop waits for "tcp-failure" because the file
        // can appear before that entry is in it.
        controller.pause();
        File evidence = new File(activity.getFilesDir(), "ro_reports/evidence.json");
        String saved = await(() -> {
            try {
                String text = new String(Files.readAllBytes(evidence.toPath()), StandardCharsets.UTF_8);
                return text.contains("tcp-failure") ? text : null;
            } catch (Exception error) {
                return null;
            }
        });
        // The event's JSON fields become "skill map=prontera skill=28 x=150 y=180", its name
        // followed by key=value pairs.
        assertTrue(saved, saved.contains("skill map=prontera skill=28 x=150 y=180"));
        assertTrue(saved, saved.contains("cause=frame-protocol"));
        // Resumed again so that finish() can run its pause, stop and destroy sequence from the
        // resumed state.
        controller.resume();
    }

    @Test
    public void settingsSendASessionReportAndToggleAutoSend() throws Exception {
        send("__REPORT__:{\"event\":\"settings-check\"}");
        send("__REPORT_UI__");
        AlertDialog dialog = await(() -> (AlertDialog) ShadowAlertDialog.getLatestDialog());
        // The first child of the dialog's custom view holds the controls: child 1 is the send
        // button and child 2 the auto-send toggle.
        ViewGroup layout = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
        Button sendButton = (Button) layout.getChildAt(1);
        Button auto = (Button) layout.getChildAt(2);
        // Auto-send starts in the "Mati" state and switches to "Hidup" after one click.
        assertEquals("Auto-hantar: Mati", auto.getText().toString());
        auto.performClick();
        await(() -> auto.getText().toString().equals("Auto-hantar: Hidup"));
        sendButton.performClick();
        // The button is disabled while a send is under way. It is enabled again with its original
        // label once the POST has reached the gateway.
        assertFalse(sendButton.isEnabled());
        await(() -> posted("settings-check"));
        await(sendButton::isEnabled);
        assertEquals("Hantar laporan", sendButton.getText().toString());
    }
}
