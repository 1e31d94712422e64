/*
 * A JavaScript bridge that lets pages in an Android WebView manage files, download content, report
 * device details, power-cycle the device and upload screenshots. Every file method resolves names
 * through appFile, which confines them to the app's private files directory. download starts a
 * background thread per request, and that thread writes its progress into the shared static
 * downloadings map, which pages poll through progress(). init hands the page its OS, version and
 * server settings. screenshot reads its upload target from the payload of the token it is given.
 */
package com.quavodex.signage.android;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class WebAppInterface {
    /**
     * Reused by screenshot for the multipart upload.
     */
    private OkHttpClient client = new OkHttpClient();
    private Activity mContext;
    private static String API_SERVER = "https://app.signage.example/api";
    private static String AUTH_SERVER = "https://app.signage.example/api/auth";

    WebAppInterface(Activity c) {
        mContext = c;
    }

    /**
     * Resolves a name against the files directory and rejects anything that normalizes outside it.
     * For example, "../x" normalizes to a sibling of the files directory and throws
     * IllegalArgumentException, while "media/a.mp4" passes.
     */
    private File appFile(String fileName) {
        File dir = mContext.getFilesDir();
        File file = new File(dir, fileName);
        if (!file.toPath().normalize().startsWith(dir.toPath().normalize())) {
            throw new IllegalArgumentException("Path is outside of the files directory: " + fileName);
        }
        return file;
    }

    @JavascriptInterface
    public boolean mkdir(String fileName) {
        File file = appFile(fileName);
        // Returns false when the directory already exists or cannot be created.
        return file.mkdirs();
    }

    /**
     * Deletes depth-first, because File.delete fails on a non-empty directory. Any failure is
     * ignored, and listFiles returns null on an I/O error, which skips the children.
     */
    void deleteDir(File file) {
        if (file.isDirectory()) {
            File[] fList = file.listFiles();
            if (fList != null) {
                for (File f : fList) {
                    deleteDir(f);
                }
            }
        }
        file.delete();
    }

    @JavascriptInterface
    public boolean rm(String fileName) {
        // Reports true even when nothing existed or the delete failed.
        deleteDir(appFile(fileName));
        return true;
    }

    @JavascriptInterface
    public String ls(String fileName) throws JsonProcessingException {
        List<String> fileList = new ArrayList<>();
        File file = appFile(fileName);
        // Null when the path is missing or is not a directory, so the result is "[]".
        File[] files = file.listFiles();
        if (files != null) {
            for (File f : files) {
                // Gives each child's name relative to the listed directory. File.toURI appends "/"
                // to directories, so a subdirectory "sub" comes out as "sub/" and a file as
                // "a.mp4".
                fileList.add(file.toURI().relativize(f.toURI()).getPath());
            }
        }

        return mapper.writeValueAsString(fileList);
    }

    @JavascriptInterface
    public String toUrl(String fileName) {
        // Joins the name to the files directory without touching the disk, so the file need not
        // exist.
        File file = new File(mContext.getFilesDir(), fileName);
        return file.getPath();
    }

    @JavascriptInterface
    public boolean exist(String fileName) {
        File file = appFile(fileName);
        return file.exists();
    }

    @JavascriptInterface
    public String readFile(String fileName) throws IOException {
        File file = appFile(fileName);
        // The page receives null for a missing file, not an exception.
        if (!file.exists()) {
            return null;
        }
        BufferedReader br = null;
        String response = null;

        try {
            StringBuilder output = new StringBuilder();
            String line;
            // Decodes with the platform default charset. Every line gets "\n", so CRLF endings
            // become LF and a final newline is added even if the file had none.
            br = new BufferedReader(new InputStreamReader(new FileInputStream(file)));
            while ((line = br.readLine()) != null) {
                output.append(line).append("\n");
            }
            response = output.toString();
        } finally {
            if (br != null) {
                br.close();
            }
        }

        return response;
    }

    @JavascriptInterface
    public void extract(String fileName, String dirName) throws IOException {
        extractFile(appFile(fileName), appFile(dirName));
    }

    private void extractFile(File inputZipFile, File destDirectory) throws IOException {
        String destPath = destDirectory.getCanonicalPath();
        // The trailing separator stops "/files/out2/x" from matching a destination of
        // "/files/out".
        String destPrefix = destPath.endsWith(File.separator) ? destPath : destPath + File.separator;
        try (ZipFile zipFile = new ZipFile(inputZipFile)){
            Enumeration zipEnum = zipFile.entries();
            while (zipEnum.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) zipEnum.nextElement();
                File outputFile = new File(destDirectory, entry.getName());
                // Canonical paths resolve "..", so an entry such as "../evil" fails this check and
                // aborts the extraction. Files extracted before it stay on disk.
                String outputPath = outputFile.getCanonicalPath();
                if (!outputPath.equals(destPath) && !outputPath.startsWith(destPrefix)) {
                    throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                }
                if (entry.isDirectory()) {
                    outputFile.mkdirs();
                } else {
                    // Creates the parents because archives may hold files without separate
                    // directory entries.
                    outputFile.getParentFile().mkdirs();
                    try (InputStream in = zipFile.getInputStream(entry);
                         OutputStream out = new FileOutputStream(outputFile)) {
                        copyStream(in, out);
                    }
                }
            }
        }
    }

    /**
     * Copies until read returns zero or less. Closing the streams is left to the caller's
     * try-with-resources.
     */
    private void copyStream(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int len;
        while((len = in.read(buffer)) > 0) {
            out.write(buffer, 0, len);
        }
    }

    @JavascriptInterface
    public void writeFile(String fileName, String data) throws IOException {
        File file = appFile(fileName);
        FileOutputStream fos = null;
        try {
            // Truncates any existing file, and the text is encoded with the platform default
            // charset.
            fos = new FileOutputStream(file);
            byte[] bytes = data.getBytes();
            fos.write(bytes, 0, bytes.length);
            fos.close();
        } finally {
            if (fos != null) {
                fos.close();
            }
        }
    }

    private static final ObjectMapper mapper = new ObjectMapper();
    /**
     * Static, so it is shared by all instances and download threads and always accessed under its
     * own lock. It is keyed by URL, and entries are never removed here.
     */
    private static final Map<String, DownloadItem> downloadings = new HashMap<>();
    private static final int BUFFER = 4096;

    @JavascriptInterface
    public String progress() throws JsonProcessingException {
        Collection<DownloadItem> valList;
        synchronized (downloadings) {
            valList = new ArrayList<>(downloadings.values());
        }

        ObjectNode root = mapper.createObjectNode();
        root.putPOJO("items", valList);
        return mapper.writeValueAsString(root);
    }

    @JavascriptInterface
    public void download(String url, String fileName, String authToken) {
        // Registered before the thread starts, so a poll right after this call already sees 0.
        // Downloading the same URL again replaces the earlier entry.
        DownloadItem item = new DownloadItem();

        item.setUrl(url);
        item.setProgress(0);
        synchronized (downloadings) {
            downloadings.put(url, item);
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    File target = appFile(fileName);
                    URL downloadUrl = new URL(url);
                    HttpURLConnection ucon;
                    ucon = (HttpURLConnection) downloadUrl.openConnection();
                    ucon.setRequestProperty("Authorization", "Bearer " + authToken);
                    // -1 when the server sends no length, in which case progress stays 0 until
                    // completion.
                    long total = ucon.getContentLength();
                    long currentProgress = 0;
                    int lastProgress = 0;
                    int progress;
                    int read;
                    byte data[] = new byte[BUFFER];

                    try (BufferedInputStream bis = new BufferedInputStream(ucon.getInputStream())) {
                        try (BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(
                                target), BUFFER)) {
                            while ((read = bis.read(data, 0, BUFFER)) >= 0) {
                                currentProgress += read;
                                // For example, 4096 of 10000 bytes gives 40.
                                progress = total > 0 ? (int) (((double) currentProgress / total) * 100) : 0;
                                // 100 is only reported once the file has been fully written
                                if (progress == 100) {
                                    progress = 99;
                                }
                                // Takes the lock only when the whole percentage changes.
                                if (lastProgress != progress) {
                                    lastProgress = progress;
                                    synchronized (downloadings) {
                                        downloadings.get(url).setProgress(progress);
                                    }
                                }
                                bos.write(data, 0, read);
                            }
                            bis.close();
                            bos.close();
                            synchronized (downloadings) {
                                // Runs after both streams close, so 100 means the file is complete
                                // on disk.
                                downloadings.get(url).setProgress(100);
                            }
                        }
                    }
                } catch (Exception e) {
                    synchronized (downloadings) {
                        // Falls back to the exception class name when there is no message. The
                        // progress keeps its last value.
                        downloadings.get(url).setError(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
                    }
                }
            }
        }).start();
    }

    @JavascriptInterface
    public String init() throws PackageManager.NameNotFoundException, JsonProcessingException {
        // Built from JVM system properties, for example "Linux aarch64 (…)".
        String os = System.getProperty("os.name") + " " + System.getProperty("os.arch") + " (" +System.getProperty("os.version") + ")";
        PackageInfo pInfo = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
        String version = "android-" + pInfo.versionName;

        ObjectNode root = mapper.createObjectNode();
        root.put("os", os);
        root.put("version", version);
        root.put("api_server", API_SERVER);
        root.put("auth_server", AUTH_SERVER);

        return mapper.writeValueAsString(root);
    }

    @JavascriptInterface
    public void reboot() throws IOException {
        // Runs reboot through su, which needs a rooted device. The Process is not awaited, and its
        // exit status is ignored.
        Runtime.getRuntime().exec(new String[] { "su", "-c", "reboot" });
    }

    @JavascriptInterface
    public void shutdown() throws IOException {
        Runtime.getRuntime().exec(new String[] { "su", "-c", "shutdown now" });
    }

    public static String parseJwt(String jwtToken) throws UnsupportedEncodingException {
        // Takes the second dot-separated segment and decodes it as URL-safe Base64. A token with
        // fewer than two segments throws ArrayIndexOutOfBoundsException.
        String body = jwtToken.split("\\.")[1];
        byte[] decodedBytes = Base64.decode(body, Base64.URL_SAFE);
        return new String(decodedBytes, "UTF-8");
    }

    @JavascriptInterface
    public void screenshot(String jwtToken) throws IOException {
        JsonNode data = mapper.readTree(parseJwt(jwtToken));
        // A missing field yields an empty string from asText.
        String screenId = data.at("/screen_id").asText();
        String serverUrl = data.at("/url").asText();
        File screenshotFile = new File(mContext.getFilesDir(), "screenshot.jpg");
        // Removes any earlier capture so a stale image is never sent.
        screenshotFile.delete();

        Log.d("WebViewAPI", "taking screenshot...");
        View rootView = mContext.getWindow().getDecorView().getRootView();
        rootView.setDrawingCacheEnabled(true);
        // The cache bitmap is copied before the cache is disabled, because disabling it releases
        // that bitmap.
        Bitmap screenShot = Bitmap.createBitmap(rootView.getDrawingCache());
        rootView.setDrawingCacheEnabled(false);

        FileOutputStream outputStream = new FileOutputStream(screenshotFile);
        // JPEG at quality 90.
        screenShot.compress(Bitmap.CompressFormat.JPEG, 90, outputStream);
        outputStream.flush();
        outputStream.close();

        Log.d("WebViewAPI", "uploading screenshot...");
        RequestBody postBody = new MultipartBody.Builder()
                .setType(MultipartBody.FORM)
                .addFormDataPart("file", screenshotFile.getName(), RequestBody.create(screenshotFile, MediaType.parse("image/jpg")))
                .build();

        // The target is url + "/screens/" + screenId + "/screenshots", and the same token is sent
        // as the bearer credential.
        Request screenShotRequest = new Request.Builder()
                .header("Authorization", "Bearer " + jwtToken)
                .url(serverUrl + "/screens/" + screenId + "/screenshots")
                .post(postBody)
                .build();

        // A synchronous call on the bridge thread. Only the status code is logged, and the body is
        // closed unread.
        Response response = client.newCall(screenShotRequest).execute();
        Log.d("WebViewAPI", "uploading response: " + response.code());
        response.close();
    }
}
