package com.zalvevik.gbc.layout;

import android.graphics.Rect;

import java.util.Map;

/**
 * Places the video and the on-screen keypad on the surface.
 */
public interface ScreenLayout {

    /**
     * @return surface rectangles under the keys "video", "dpad", "a", "b", "select" and "start"
     */
    Map<String, Rect> computeRects(int width, int height, boolean landscape);
}
