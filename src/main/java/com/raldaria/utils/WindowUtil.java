package com.raldaria.utils;

import java.awt.Window;

/**
 * Helpers for showing windows.
 */
public final class WindowUtil {

    private WindowUtil() {
    }

    /**
     * Makes the window visible and brings it to the front with focus.
     */
    public static void showAndFocus(Window window) {
        window.setVisible(true);
        window.toFront();
        window.requestFocus();
    }
}
