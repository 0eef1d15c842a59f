/*
 * Holds a single static step that creates the shared public Downloads directory ahead of a chunked
 * download.
 */
package fast.vappsstudio.browser.VideoDownloaders;

import android.os.Environment;

/**
 * The app's own download step before a chunked download starts (not android.app.DownloadManager).
 */
public class DownloadManager {
    /**
     * Makes sure the public Downloads folder, where the joined file is written, exists.
     */
    public static void prepareDownload() {
        // mkdirs returns false when the folder already exists, and that result is ignored.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).mkdirs();
    }
}
