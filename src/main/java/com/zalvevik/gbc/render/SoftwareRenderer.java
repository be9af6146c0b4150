/*
 * Renders through a Canvas. createConfig allocates an RGB565 bitmap that uploadFrame fills.
 * drawTarget locks a canvas on the first call of a frame and scales the frame or an overlay image
 * into each target's rectangle. present posts the canvas and clears the field, so the next frame
 * locks again. The canvas field is the state shared across these calls, so they must follow the
 * frame order.
 */
package com.zalvevik.gbc.render;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;

/**
 * Draws with a Canvas locked on the holder; a frame whose canvas cannot be locked is skipped.
 */
public class SoftwareRenderer extends Renderer {

    private final SurfaceHolder holder;
    private final Paint framePaint = new Paint();
    /**
     * Overlay images are always filtered; only the frame's paint follows the config's linear
     * filtering setting.
     */
    private final Paint imagePaint = new Paint(Paint.FILTER_BITMAP_FLAG);
    private Bitmap frame;
    private Canvas canvas;

    public SoftwareRenderer(SurfaceHolder holder) {
        this.holder = holder;
    }

    @Override
    public RenderConfig createConfig(int width, int height, boolean linearFiltering) {
        // Every config created replaces the frame bitmap, even one not yet applied.
        frame = Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565);
        return super.createConfig(width, height, linearFiltering);
    }

    @Override
    public void applyConfig(RenderConfig config) {
        framePaint.setFilterBitmap(config.linearFiltering);
    }

    @Override
    public void uploadFrame(ByteBuffer pixels) {
        // Needs at least width × height × 2 bytes; a 4 × 2 frame, for example, reads 16 bytes.
        frame.copyPixelsFromBuffer(pixels);
    }

    @Override
    public void drawTarget(RenderTarget target) {
        if (canvas == null) {
            canvas = holder.lockCanvas();
            if (canvas == null) {
                // With no canvas the draw is dropped and the field stays null, so later draws of
                // the frame try to lock again and present posts nothing.
                return;
            }
            // Clearing happens once per locked canvas, before the first target, so the area
            // outside the targets is black and later targets are not erased.
            if (letterboxed) {
                canvas.drawColor(Color.BLACK);
            }
        }
        if (target.image == null) {
            canvas.drawBitmap(frame, null, target.dest, framePaint);
        } else {
            canvas.drawBitmap(target.image, null, target.dest, imagePaint);
        }
    }

    @Override
    public void present() {
        // Skips posting after a frame whose lock failed or that drew nothing.
        if (canvas != null) {
            holder.unlockCanvasAndPost(canvas);
            canvas = null;
        }
    }
}
