/*
 * Serves a script-update manifest whose payload is signed by a freshly generated EC key instead of
 * the app's key, and checks that the updater stages nothing. No ro_js/manifest.json may appear,
 * and the next launch still loads the bundled experience.js. The manifest is deleted afterwards
 * because every test shares the served folder.
 */
package com.android.babylonnative.playground;

import static org.junit.Assert.assertFalse;

import android.util.Base64;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Signature;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowLog;

public class ROScriptUpdaterTest extends PlaygroundTestBase {
    @Test
    public void aManifestSignedByAnotherKeyStagesNothing() throws Exception {
        // An otherwise plausible payload claiming version 9, so only the signature can cause the
        // rejection.
        byte[] payload = "{\"schema\":1,\"apkVersion\":1,\"version\":9}".getBytes(StandardCharsets.UTF_8);
        PrivateKey other = KeyPairGenerator.getInstance("EC").generateKeyPair().getPrivate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(other);
        signer.update(payload);
        Path manifest = served.resolve("content/updates/manifest.json");
        Files.createDirectories(manifest.getParent());
        Files.write(manifest, new JSONObject().put("payload", Base64.encodeToString(payload, Base64.NO_WRAP))
            .put("signature", Base64.encodeToString(signer.sign(), Base64.NO_WRAP)).toString().getBytes(StandardCharsets.UTF_8));
        try {
            ShadowLog.clear();
            relaunch();
            // Any log from the updater is taken as a sign that its check has run; with none,
            // await() times out.
            await(() -> ShadowLog.getLogsForTag("ROScriptUpdater").isEmpty() ? null : true);
            assertFalse(new File(activity.getFilesDir(), "ro_js/manifest.json").exists());
            // A second launch shows that the bundled script path is still the one loaded.
            relaunch();
            assertPage("loadScript app:///Scripts/experience.js");
        } finally {
            Files.delete(manifest);
        }
    }
}
