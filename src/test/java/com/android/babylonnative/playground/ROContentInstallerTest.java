/*
 * Drives the activity's "__PACK__:" command end to end. A one-entry zip is placed in the served
 * folder and fetched through GatewayTest.http in binary mode, which returns a file URL. That file
 * is then installed or removed, and the page's RO_PACK reply is awaited by request id. The tests
 * check that a good pack unpacks under its root, is listed after a relaunch and is deleted on
 * removal. They also check that an escaping entry, a wrong checksum or a bad name leaves
 * ro_content empty.
 */
package com.android.babylonnative.playground;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ROContentInstallerTest extends PlaygroundTestBase {
    /** Serves a zip with one entry and downloads it with the HTTP gateway's binary mode. */
    String download(long id, String entry) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry(entry));
            // The entry's contents, read back by the install test.
            zip.write("peta".getBytes(StandardCharsets.UTF_8));
        }
        Files.createDirectories(served.resolve("content"));
        Files.write(served.resolve("content/pack-" + id + ".zip"), bytes.toByteArray());
        return GatewayTest.http(this, id, "\"method\":\"GET\",\"binary\":true,\"url\":\"" + GatewayTest.BASE
            + "/content/pack-" + id + ".zip\"").getString("file");
    }

    static String sha256(String file) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte value : MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(new File(file.substring(7)).toPath()))) {
            hex.append(String.format("%02x", value & 0xff));
        }
        return hex.toString();
    }

    JSONObject pack(long id, String action, String name, String file, String sha256) throws Exception {
        send("__PACK__:" + new JSONObject().put("id", id).put("action", action).put("name", name)
            .put("version", "2").put("file", file).put("sha256", sha256));
        // Replies pile up in the log across calls in one test, so each call uses its own id to
        // pick out its answer.
        return reply("RO_PACK", found -> found.optLong("id") == id);
    }

    @Test
    public void installListsThePackAndRemoveDeletesIt() throws Exception {
        String file = download(1, "maps/prontera.txt");
        JSONObject installed = pack(2, "install", "maps_1", file, sha256(file));
        File folder = new File(installed.getString("root").substring(7));
        assertEquals("peta", new String(Files.readAllBytes(new File(folder, "maps/prontera.txt").toPath()), StandardCharsets.UTF_8));
        // The log is cleared so the assertion sees only the new launch. Its packs map lists each
        // installed name with the version "2" that pack() always sends.
        ShadowLog.clear();
        relaunch();
        assertPage("\"packs\":{\"maps_1\":\"2\"}");

        assertEquals("maps_1", pack(3, "remove", "maps_1", null, null).getString("name"));
        assertFalse(folder.exists());
    }

    @Test
    public void aWrongChecksumAnEscapingEntryOrABadNameChangeNothing() throws Exception {
        String file = download(4, "../x");
        // A reply with a single field, the id that reply() matched on, marks a refused install.
        assertEquals(1, pack(5, "install", "maps", file, sha256(file)).length());
        String good = download(6, "a.txt");
        assertEquals(1, pack(7, "install", "maps", good, "00" + sha256(good).substring(2)).length());
        // The same file and correct checksum are used, so only the name can cause this refusal.
        assertEquals(1, pack(8, "install", "Maps!", good, sha256(good)).length());
        File content = new File(activity.getFilesDir(), "ro_content");
        String[] left = content.list();
        // list() gives null when the folder was never created, which also counts as nothing left.
        assertTrue(left == null || left.length == 0);
    }
}
