/*
 * Empties the app's cache directory by walking each entry depth-first and deleting children before
 * their parent directory.
 */
package fast.vappsstudio.browser;

import android.content.Context;

import java.io.File;

/**
 * Clears what the app keeps in its cache folder.
 */
public class MySettings {
    /**
     * Deletes everything inside the app's cache folder; the folder itself stays.
     */
    public static void deleteCache(Context context) {
        File[] files = context.getCacheDir().listFiles();
        // listFiles returns null when the cache path is not a readable directory, and then nothing
        // is deleted.
        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
            }
        }
    }

    private static void deleteRecursively(File file) {
        // For a plain file listFiles returns null, so the loop is skipped and the file is deleted
        // directly.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteRecursively(child);
            }
        }
        // Runs after the children are gone because File.delete fails on a non-empty directory; its
        // result is ignored.
        file.delete();
    }
}
