/*
 * Defines the renderer contract. createConfig wraps a frame's pixel size and filtering in a
 * RenderConfig, which ShaderLoader can add shader source to. updateTarget creates or moves a
 * RenderTarget: a destination rectangle plus an optional overlay image. Subclasses read the
 * surface size and the letterbox flag kept here, and they implement the per-frame steps that
 * callers must run in order: applyConfig, uploadFrame, drawTarget as often as needed, then
 * present.
 */
package com.zalvevik.gbc.render;

import android.graphics.Bitmap;
import android.graphics.RectF;

import java.nio.ByteBuffer;

/**
 * Draws the emulator frame and overlay images on a surface. All calls come from one thread; a
 * frame is {@link #applyConfig}, {@link #uploadFrame}, any number of {@link #drawTarget}, then
 * {@link #present}. The first draw of a frame clears the surface to black when letterboxed.
 */
public abstract class Renderer {

    /** How the frame is drawn: its size in pixels, filtering, and (GL only) a fragment shader. */
    public static class RenderConfig {
        /**
         * Size of the emulator frame, not of the surface; uploadFrame expects this many RGB565
         * pixels.
         */
        public final int width, height;
        public final boolean linearFiltering;
        /** Fragment shader source set by {@link ShaderLoader}; null for the plain one. */
        public String fragmentShader;
        int program;

        RenderConfig(int width, int height, boolean linearFiltering) {
            this.width = width;
            this.height = height;
            this.linearFiltering = linearFiltering;
        }
    }

    /** A rectangle of the surface showing the frame (image null) or an image. */
    public static class RenderTarget {
        public RectF dest;
        public Bitmap image;
        int texture;
    }

    /**
     * Surface size from setSize, kept apart from a config's frame size; letterboxed is read by
     * subclasses on the first draw of each frame.
     */
    protected int width, height;
    protected boolean letterboxed;

    /**
     * The base only wraps the arguments, but SoftwareRenderer overrides this to allocate its frame
     * bitmap, so configs should come from the renderer that draws them.
     */
    public RenderConfig createConfig(int width, int height, boolean linearFiltering) {
        return new RenderConfig(width, height, linearFiltering);
    }

    /** @return the loader of custom shaders, or null when this renderer takes none. */
    public ShaderLoader getShaderLoader() {
        return null;
    }

    /** Sets the surface size in pixels. */
    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public void setLetterboxed(boolean letterboxed) {
        this.letterboxed = letterboxed;
    }

    /**
     * Creates (target null) or moves a target.
     *
     * @param image the image shown, or null for the emulator frame
     */
    public RenderTarget updateTarget(RenderTarget target, RectF dest, Bitmap image, RenderConfig config) {
        // A null target yields a fresh object that the caller must keep for later calls; the
        // config argument is not used by this base version.
        if (target == null) {
            target = new RenderTarget();
        }
        target.dest = dest;
        target.image = image;
        return target;
    }

    public abstract void applyConfig(RenderConfig config);

    /** Takes the frame as RGB565 pixels in native byte order, config width by height. */
    public abstract void uploadFrame(ByteBuffer pixels);

    public abstract void drawTarget(RenderTarget target);

    public abstract void present();

    /** Frees what the renderer holds; it is not used afterwards. */
    public void release() {
    }
}
