package com.zalvevik.gbc.layout;

import android.graphics.Rect;

import java.util.HashMap;
import java.util.Map;

/**
 * The one layout, whatever its name. Portrait: video on top fitted to the width, d-pad bottom
 * left, A/B bottom right, Select/Start bottom centre. Landscape: video centred fitted to the
 * height, d-pad and A/B at the sides, Select/Start in the bottom corners, over the video's edges
 * when the sides are narrow.
 */
public class LayoutImpl implements ScreenLayout {

    private final LayoutContext context;

    public LayoutImpl(String name, LayoutContext context) {
        this.context = context;
    }

    @Override
    public Map<String, Rect> computeRects(int w, int h, boolean landscape) {
        Map<String, Rect> rects = new HashMap<String, Rect>();
        // video: aspect fit; portrait surfaces are taller than the video, so it fills the width
        boolean wide = w * 144 > h * 160;
        int vw = wide ? h * 160 / 144 : w;
        int vh = wide ? h : w * 144 / 160;
        int top = landscape ? (h - vh) / 2 : 0;
        rects.put("video", new Rect((w - vw) / 2, top, (w + vw) / 2, top + vh));
        // keypad: sized in dp, at most 2/5 of the short side
        int d = Math.min(Math.round(150 * context.density), Math.min(w, h) * 2 / 5);
        int m = d / 9, b = d * 2 / 5, sw = d / 2, sh = d / 5;
        int cy = h - 2 * m - sh - d / 2;
        rects.put("dpad", new Rect(m, cy - d / 2, m + d, cy + d / 2));
        rects.put("a", new Rect(w - m - b, cy - b, w - m, cy));
        rects.put("b", new Rect(w - 2 * m - 2 * b, cy - b / 3, w - 2 * m - b, cy - b / 3 + b));
        int sy = h - m - sh;
        if (landscape) {
            rects.put("select", new Rect(m, sy, m + sw, sy + sh));
            rects.put("start", new Rect(w - m - sw, sy, w - m, sy + sh));
        } else {
            rects.put("select", new Rect(w / 2 - m / 2 - sw, sy, w / 2 - m / 2, sy + sh));
            rects.put("start", new Rect(w / 2 + m / 2, sy, w / 2 + m / 2 + sw, sy + sh));
        }
        return rects;
    }
}
