package fast.vappsstudio.browser.common;

/**
 * The marker interface
 *
 */
public interface Marker {
    // No method and field
}
