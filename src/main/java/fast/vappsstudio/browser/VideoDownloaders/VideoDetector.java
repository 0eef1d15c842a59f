/*
 * The caller stores the address, referring page and title through setVideoInfo, then executes run
 * on a worker thread. run sends an HTTP HEAD request and reads only the response headers. When
 * they describe a video or an HLS playlist, it calls onVideoFound with the length, type, link,
 * page and title. Errors are only logged, so an address that fails to answer is silently skipped.
 */
package fast.vappsstudio.browser.VideoDownloaders;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Checks one address that matched the video filters. setVideoInfo names the address, the page
 * that loaded it and the page title; run asks the server for the content type and length and
 * reports a video (video/* or an HLS playlist) through onVideoFound. run does network I/O, so it
 * runs on a worker thread.
 */
public abstract class VideoDetector implements Runnable {
    private String url;
    private String pageUrl;
    private String title;

    public abstract void onVideoPageReady();

    public abstract void onVideoFound(String size, String type, String link, String title,
                                      String referer, boolean selected, String orgUrl);

    public abstract void onVideoToggled(boolean enabled);

    public void setVideoInfo(String url, String pageUrl, String title) {
        this.url = url;
        this.pageUrl = pageUrl;
        this.title = title;
    }

    @Override
    public void run() {
        String link = url;
        try {
            // The cast fails for non-HTTP URLs such as file:, and the ClassCastException is caught
            // below.
            HttpURLConnection connection = (HttpURLConnection) new URL(link).openConnection();
            // HEAD asks for headers only, so the body is never transferred.
            connection.setRequestMethod("HEAD");
            String type = connection.getContentType();
            // A missing or invalid Content-Length header yields -1.
            long length = connection.getContentLengthLong();
            connection.disconnect();
            // "video/" is matched case-sensitively, while "mpegurl" is matched in any case, which
            // covers both application/vnd.apple.mpegurl and audio/x-mpegurl.
            if (type != null && (type.startsWith("video/") || type.toLowerCase().contains("mpegurl"))) {
                // An unknown length is passed as null, which the found-videos list shows blank.
                onVideoFound(length < 0 ? null : String.valueOf(length), type, link, title,
                        pageUrl, false, title);
            }
        } catch (IOException | ClassCastException e) {
            // Nothing is reported to the listener on failure; the address simply does not appear.
            e.printStackTrace();
        }
    }
}
