/*
 * Drives the bridge's network and system calls against local MockWebServer instances: a download
 * that succeeds, one that fails, a screenshot upload, and reboot and shutdown through su.
 * Downloads end in the background, so tests poll progress() until the url's item finishes. The su
 * calls are read back the same way, by polling a log file.
 */
package com.quavodex.signage.android;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.util.Base64;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class NetworkBridgeTest {
    /** Waits for the url's entry in progress() to reach 100 or an error. */
    static JsonNode awaitDownload(WebAppInterface bridge, String url) throws Exception {
        // Polls up to 500 times at 20 ms, about ten seconds, before giving up.
        for (int i = 0; i < 500; i++) {
            for (JsonNode item : new ObjectMapper().readTree(bridge.progress()).get("items")) {
                if (item.get("url").asText().equals(url)
                        && (item.get("progress").asInt() == 100 || !item.get("error").isNull())) {
                    return item;
                }
            }
            Thread.sleep(20);
        }
        throw new AssertionError("download of " + url + " did not end");
    }

    /** A JWT whose middle part names the screen and the server, as screenshot() reads it. */
    static String token(String screenId, String url) {
        String payload = "{\"screen_id\":\"" + screenId + "\",\"url\":\"" + url + "\"}";
        // Only the middle part is built from the arguments. It is Base64url-encoded without
        // padding or line breaks, as JWT parts are.
        return "e30." + Base64.encodeToString(payload.getBytes(StandardCharsets.UTF_8),
                Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP) + ".sig";
    }

    @Test
    public void downloadSavesServedFileWithToken() throws Exception {
        byte[] body = new byte[10000];
        // A non-zero final byte makes a short or zero-filled file fail the comparison.
        body[9999] = 7;
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setBody(new Buffer().write(body)));
            String url = server.url("/media/clip.bin").toString();
            WebAppInterface bridge = MainActivityTest.bridge();
            bridge.download(url, "clip.bin", "tok");
            JsonNode item = awaitDownload(bridge, url);
            assertTrue(item.get("error").isNull());
            assertArrayEquals(body, Files.readAllBytes(new File(RuntimeEnvironment.getApplication().getFilesDir(), "clip.bin").toPath()));
            // The third argument of download is sent as a Bearer token.
            assertEquals("Bearer tok", server.takeRequest().getHeader("Authorization"));
        }
    }

    @Test
    public void downloadFromNowhereReportsError() throws Exception {
        MockWebServer server = new MockWebServer();
        // The server is started only to get a free port, then shut down, so a connection to that
        // url is refused.
        server.start();
        String url = server.url("/gone.bin").toString();
        server.shutdown();
        WebAppInterface bridge = MainActivityTest.bridge();
        bridge.download(url, "gone.bin", "tok");
        assertTrue(awaitDownload(bridge, url).get("error").asText().length() > 0);
    }

    @Test
    public void screenshotPostsJpegToScreen() throws Exception {
        try (MockWebServer server = new MockWebServer()) {
            server.enqueue(new MockResponse().setResponseCode(201));
            // The token's url ends in /api and names screen 42, so the upload must go to
            // /api/screens/42/screenshots.
            String token = token("42", server.url("/api").toString());
            MainActivityTest.bridge().screenshot(token);
            RecordedRequest request = server.takeRequest();
            assertEquals("/api/screens/42/screenshots", request.getPath());
            assertEquals("Bearer " + token, request.getHeader("Authorization"));
            assertTrue(request.getHeader("Content-Type").startsWith("multipart/form-data"));
            // ISO-8859-1 maps every byte to one char, so the binary image bytes can be matched as
            // text.
            String multipart = request.getBody().readString(StandardCharsets.ISO_8859_1);
            assertTrue(multipart.contains("name=\"file\"; filename=\"screenshot.jpg\""));
            // The file part's body must begin with the JPEG start bytes, right after the blank
            // line that ends its headers.
            assertTrue(multipart.contains("\r\n\r\n\u00ff\u00d8\u00ff"));
        }
    }

    @Test
    public void rebootAndShutdownAskSu() throws Exception {
        // SU_LOG names the file where su records each call's arguments, one per line. Deleting it
        // first makes reboot's line index 0.
        Path log = Paths.get(System.getenv("SU_LOG"));
        Files.deleteIfExists(log);
        WebAppInterface bridge = MainActivityTest.bridge();
        bridge.reboot();
        assertEquals("-c reboot", awaitLine(log, 0));
        bridge.shutdown();
        assertEquals("-c shutdown now", awaitLine(log, 1));
    }

    /**
     * Waits up to 250 rounds of 20 ms, about five seconds, and tolerates the log not existing yet.
     */
    static String awaitLine(Path log, int index) throws Exception {
        for (int i = 0; i < 250; i++) {
            List<String> lines = Files.exists(log) ? Files.readAllLines(log) : List.of();
            if (lines.size() > index) {
                return lines.get(index);
            }
            Thread.sleep(20);
        }
        throw new AssertionError("su recorded no line " + index);
    }
}
