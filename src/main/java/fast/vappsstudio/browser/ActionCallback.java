/*
 * Declares a package-private callback type whose single method, onEvent, takes no arguments.
 */
package fast.vappsstudio.browser;

interface ActionCallback {
    void onEvent();
}
