/*
 * Collects one found video's fields into a ChunkedDownloadInfo, then in init picks a free output
 * name in the public Downloads folder; callers configure first, then init, then read the fields
 * through getInfo.
 */
package fast.vappsstudio.browser.VideoDownloaders;

import android.content.Context;
import android.os.Environment;

import java.io.File;

/**
 * Prepares a found HLS playlist or media segment for the chunked download service: it keeps the
 * video's fields and, in init, gives the joined file its final name.
 */
public class ChunkedDownloader {
    /**
     * getInfo hands out this same object, so the name chosen by init is what callers read.
     */
    private final ChunkedDownloadInfo info = new ChunkedDownloadInfo();

    public static ChunkedDownloader create(Context context) {
        return new ChunkedDownloader();
    }

    public void configure(String size, String mimeType, String url, String fileName,
                          String pageTitle, boolean chunked, String pageUrl) {
        info.size = size;
        info.mimeType = mimeType;
        info.url = url;
        info.fileName = fileName;
        info.pageTitle = pageTitle;
        info.pageUrl = pageUrl;
    }

    /**
     * The joined segments are saved as one file: ".m4s" pieces as ".mp4", playlists and ".ts"
     * pieces as ".ts" ("index.m3u8" becomes "index.ts"). A name already taken in the public
     * Downloads folder gets "-1", "-2", ... before the extension.
     */
    public void init(Context context) {
        // A null or empty name falls back to "video".
        String name = info.fileName == null || info.fileName.isEmpty() ? "video" : info.fileName;
        int dot = name.lastIndexOf('.');
        // Requiring dot > 0 keeps a name like ".hidden" whole instead of leaving an empty base;
        // "clip.m3u8" gives "clip".
        String base = dot > 0 ? name.substring(0, dot) : name;
        // Only the URL's ending is checked, so ".../seg.m4s" gives ".mp4" and every other URL,
        // including a null one, gives ".ts".
        String extension = info.url != null && info.url.endsWith(".m4s") ? ".mp4" : ".ts";
        File downloads = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        String candidate = base + extension;
        // With "index.ts" and "index-1.ts" present, the loop settles on "index-2.ts"; the check
        // happens only here, not when the file is written.
        for (int i = 1; new File(downloads, candidate).exists(); i++) {
            candidate = base + "-" + i + extension;
        }
        info.fileName = candidate;
    }

    public ChunkedDownloadInfo getInfo() {
        return info;
    }
}
