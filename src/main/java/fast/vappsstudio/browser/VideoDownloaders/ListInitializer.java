package fast.vappsstudio.browser.VideoDownloaders;

/**
 * Built once by each found-videos list and then dropped; it holds no state and has no effect.
 */
class ListInitializer {
}
