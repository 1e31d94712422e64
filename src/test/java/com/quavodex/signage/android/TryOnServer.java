/*
 * Runs a real download and screenshot against the server given in system properties, printing each
 * outcome instead of asserting it.
 */
package com.quavodex.signage.android;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's try, not part of the test run: the app's download() and screenshot() against a running server,
 * mvn test -Dtest=TryOnServer -Dserver=http://127.0.0.1:8099 -Dfile=hello.txt
 */
@RunWith(RobolectricTestRunner.class)
public class TryOnServer {
    @Test
    public void downloadAndScreenshot() throws Exception {
        String server = System.getProperty("server");
        String file = System.getProperty("file");
        WebAppInterface bridge = MainActivityTest.bridge();
        // The url is the server, a slash and the file, so the server value should not end in a
        // slash. The screenshot token names screen 1 and uses the server itself as its url.
        bridge.download(server + "/" + file, file, "try");
        System.out.println("download: " + NetworkBridgeTest.awaitDownload(bridge, server + "/" + file));
        System.out.println(file + ": " + bridge.readFile(file));
        bridge.screenshot(NetworkBridgeTest.token("1", server));
        System.out.println("screenshot sent for screen 1");
    }
}
