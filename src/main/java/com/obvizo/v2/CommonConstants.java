/*
 * Holds app-wide constants; the deep-link scheme prefixes links that open SplashscreenActivity.
 */
package com.obvizo.v2;

public final class CommonConstants {
    /**
     * The app's own link scheme: SplashscreenActivity is opened with it followed by the item's
     * section and id.
     */
    public static final String DEEP_LINKING_CUSTOM_SCHEME = "seniorfree://";

    private CommonConstants() {
    }
}
