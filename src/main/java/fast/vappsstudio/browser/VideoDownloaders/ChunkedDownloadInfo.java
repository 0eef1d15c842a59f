/*
 * A plain holder of one video's text fields, filled by ChunkedDownloader and read back through
 * getInfo.
 */
package fast.vappsstudio.browser.VideoDownloaders;

/**
 * What the chunked download service needs to know about one found video. The found-videos list
 * sends these fields as intent extras.
 */
public class ChunkedDownloadInfo {
    public String url;
    public String fileName;
    public String mimeType;
    /**
     * Kept as text, as the detector reports it, and may be null when the length was unknown.
     */
    public String size;
    public String pageUrl;
    public String pageTitle;
}
