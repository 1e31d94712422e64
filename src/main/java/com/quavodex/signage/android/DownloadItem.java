/*
 * Plain mutable holder for one download's source url, progress number and error text, which start
 * as null, 0 and null until the setters run.
 */
package com.quavodex.signage.android;

public class DownloadItem {
    private String url;
    private int progress;
    private String error;

    public String getUrl() { return url; }

    public void setUrl(String url) { this.url = url; }

    public int getProgress() { return progress; }

    public void setProgress(int progress) { this.progress = progress; }

    public String getError() { return error; }

    public void setError(String error) { this.error = error; }
}
