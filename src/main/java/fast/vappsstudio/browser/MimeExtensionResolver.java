/*
 * Resolves a file extension from a Content-Type value by asking Android's MimeTypeMap and, when
 * the map has no entry, falling back to the text after the slash.
 */
package fast.vappsstudio.browser;

import android.webkit.MimeTypeMap;

import java.util.Locale;

/**
 * Turns a Content-Type header into a file extension. A null type throws NullPointerException,
 * which the callers catch to fall back to a default extension.
 */
class MimeExtensionResolver {
    private final String mimeType;

    MimeExtensionResolver(String mimeType) {
        this.mimeType = mimeType;
    }

    /**
     * "video/mp4; codecs=x" gives ".mp4" with the dot, "mp4" without. A type the system map
     * does not know falls back to its subtype.
     */
    String getExtension(boolean withDot) {
        // Parameters after ";" are dropped and the type is lowercased before lookup, so
        // "Video/MP4; codecs=x" is looked up as "video/mp4".
        String type = mimeType.split(";")[0].trim().toLowerCase(Locale.ROOT);
        String extension = MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
        if (extension == null) {
            // With no slash, indexOf gives -1, so the substring starts at 0 and the whole type is
            // used: "video/x-foo" gives "x-foo", "foo" gives "foo".
            extension = type.substring(type.indexOf('/') + 1);
        }
        return withDot ? "." + extension : extension;
    }
}
