package com.zalvevik.gbc.layout;

import android.content.Context;

/**
 * What layouts need from the device: the display density.
 */
public class LayoutContext {

    final float density;

    public LayoutContext(Context context) {
        density = context.getResources().getDisplayMetrics().density;
    }
}
