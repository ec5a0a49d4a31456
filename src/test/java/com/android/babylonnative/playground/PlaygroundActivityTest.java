package com.android.babylonnative.playground;

import org.junit.Test;

public class PlaygroundActivityTest extends PlaygroundTestBase {
    @Test
    public void launchGivesThePageItsBootScriptsAndTheBundledScript() {
        assertPage("eval gateway-ready.js: window._roHttpAvailable=true;window._roTcpAvailable=true;");
        assertPage("eval content-storage.js: window.RO_CONTENT = ");
        assertPage("eval prefs.js: var _androidPrefs = {};");
        assertPage("loadScript app:///Scripts/experience.js");
    }
}
