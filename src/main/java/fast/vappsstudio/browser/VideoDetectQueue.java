/*
 * Collects video detection requests and runs them later on a background looper thread. enqueue
 * only stores url, referrer and title in a FIFO queue, and nothing runs until dispatchAll drains
 * it in order. For each entry, dispatchAll loads the values into the one shared detector callback
 * and posts that callback to the handler. reset quits the current looper, starts a fresh thread
 * and drops any pending requests.
 */
package fast.vappsstudio.browser;

import android.os.Handler;
import android.os.HandlerThread;

import fast.vappsstudio.browser.VideoDownloaders.VideoDetector;

import java.util.ArrayDeque;
import java.util.Queue;

class VideoDetectQueue {
    private Handler handler;
    private Queue<PendingRequest> requests = new ArrayDeque<>();
    private VideoDetector callback;

    public VideoDetectQueue(VideoDetector callback) {
        HandlerThread handlerThread = new HandlerThread("Video Detect Thread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        this.callback = callback;
    }

    public void reset() {
        // Looper.quit ends the loop without running messages still queued, so callbacks posted but
        // not yet run are discarded.
        this.handler.getLooper().quit();
        HandlerThread handlerThread = new HandlerThread("Video Detect Thread");
        handlerThread.start();
        this.handler = new Handler(handlerThread.getLooper());
        // Requests enqueued before reset are dropped rather than sent to the new thread.
        requests.clear();
    }

    public void enqueue(String url, String referrer, String title) {
        PendingRequest pendingRequest = new PendingRequest();
        pendingRequest.url = url;
        pendingRequest.pageUrl = referrer;
        pendingRequest.title = title;
        this.requests.add(pendingRequest);
    }

    public void dispatchAll() {
        try {
            while (this.requests.size() != 0) {
                PendingRequest request = this.requests.remove();
                // The same callback object is reused for every request; its info is set just
                // before each post.
                this.callback.setVideoInfo(request.url, request.pageUrl, request.title);
                this.handler.post(this.callback);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    class PendingRequest {
        String pageUrl;
        String title;
        String url;

        PendingRequest() {
        }
    }
}
