/*
 * Keeps the running Application in a static field, which lets code without a context reach it, and
 * builds intents for ChunkedDownloadService.
 */
package fast.vappsstudio.browser;

import android.app.Application;
import android.content.Intent;

import fast.vappsstudio.browser.VideoDownloaders.ChunkedDownloadService;

/**
 * The application object. It keeps itself as a static instance so code without a context, such as
 * the found-videos list, can reach resources and start the chunked video download service.
 */
public class ImBrowser extends Application {
    private static ImBrowser instance;

    public static ImBrowser getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this assignment has run.
        instance = this;
    }

    /**
     * A fresh intent for the service that downloads and joins chunked (HLS) videos.
     */
    public Intent getLaunchIntent() {
        return new Intent(this, ChunkedDownloadService.class);
    }
}
