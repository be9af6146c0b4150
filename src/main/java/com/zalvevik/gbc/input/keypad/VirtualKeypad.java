package com.zalvevik.gbc.input.keypad;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import com.zalvevik.gbc.input.InputSource;
import com.zalvevik.gbc.render.Renderer;

import java.util.Arrays;
import java.util.Map;

import gba.sgzastx.R;

/**
 * The on-screen keypad: draws its images in the layout's rectangles and turns the fingers on them
 * into buttons. The d-pad's arms give one direction, its corners a diagonal.
 */
public final class VirtualKeypad extends InputSource implements View.OnTouchListener {

    /** Layout keys of the keys, in the order of MASKS; each has a normal and a pressed image. */
    private static final String[] NAMES = {"dpad", "a", "b", "select", "start"};
    private static final int[] MASKS = {0x0f, 0x10, 0x20, 0x40, 0x80};
    private static final int[] IMAGES = {R.drawable.keypad_dpad, R.drawable.keypad_dpad_pressed,
            R.drawable.keypad_a, R.drawable.keypad_a_pressed, R.drawable.keypad_b, R.drawable.keypad_b_pressed,
            R.drawable.keypad_select, R.drawable.keypad_select_pressed,
            R.drawable.keypad_start, R.drawable.keypad_start_pressed};

    private final View surface;
    private final Bitmap[] images = new Bitmap[IMAGES.length];
    private final Renderer.RenderTarget[] targets = new Renderer.RenderTarget[IMAGES.length];
    /** Surface rectangles in the order of NAMES, null until a layout is set. */
    private volatile Rect[] rects;
    private volatile boolean touched;

    public VirtualKeypad(View surface) {
        this.surface = surface;
        for (int i = 0; i < IMAGES.length; i++) {
            images[i] = BitmapFactory.decodeResource(surface.getResources(), IMAGES[i]);
        }
        surface.setOnTouchListener(this);
    }

    /** @return whether a finger is on the surface. */
    public boolean isTouched() {
        return touched;
    }

    @Override
    public void detach() {
        super.detach();
        surface.setOnTouchListener(null);
    }

    public void onRendererCreated(Renderer renderer) {
        for (int i = 0; i < IMAGES.length; i++) {
            targets[i] = renderer.updateTarget(null, new RectF(), images[i], null);
        }
    }

    public void onRendererDestroyed(Renderer renderer) {
        Arrays.fill(targets, null);
        rects = null;
    }

    /** Places the keys at the layout's rectangles (other entries are ignored). */
    public void setLayout(Renderer renderer, Map<String, Rect> layout) {
        Rect[] placed = new Rect[NAMES.length];
        for (int i = 0; i < IMAGES.length; i++) {
            placed[i / 2] = layout.get(NAMES[i / 2]);
            targets[i] = renderer.updateTarget(targets[i], new RectF(placed[i / 2]), images[i], null);
        }
        rects = placed;
    }

    /** Draws every key, pressed or not. */
    public void draw(Renderer renderer) {
        if (rects != null) {
            for (int i = 0; i < NAMES.length; i++) {
                renderer.drawTarget(targets[2 * i + ((buttons & MASKS[i]) != 0 ? 1 : 0)]);
            }
        }
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        int action = event.getActionMasked();
        int lifted = action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_POINTER_UP
                ? event.getActionIndex() : -1;
        Rect[] rects = this.rects;
        int mask = 0;
        if (rects != null && action != MotionEvent.ACTION_CANCEL) {
            for (int p = 0; p < event.getPointerCount(); p++) {
                if (p != lifted) {
                    mask |= buttonsAt(rects, (int) event.getX(p), (int) event.getY(p));
                }
            }
        }
        touched = action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_CANCEL;
        setButtons(mask);
        return true;
    }

    private static int buttonsAt(Rect[] rects, int x, int y) {
        int mask = 0;
        for (int i = 0; i < rects.length; i++) {
            Rect r = rects[i];
            if (!r.contains(x, y)) {
                continue;
            }
            if (i == 0) {
                // the middle third of each axis is neutral
                int dx = x - r.centerX(), dy = y - r.centerY();
                int tx = r.width() / 6, ty = r.height() / 6;
                mask |= (dx > tx ? 1 : 0) | (dx < -tx ? 2 : 0) | (dy < -ty ? 4 : 0) | (dy > ty ? 8 : 0);
            } else {
                mask |= MASKS[i];
            }
        }
        return mask;
    }
}
