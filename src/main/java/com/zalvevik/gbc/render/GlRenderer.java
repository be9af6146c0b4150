package com.zalvevik.gbc.render;

import android.graphics.Bitmap;
import android.graphics.RectF;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLUtils;
import android.util.Log;
import android.view.SurfaceHolder;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws with OpenGL ES 2.0 on an EGL window surface of the holder. The frame is an RGB565 texture
 * drawn by the config's program into the target's viewport; images are textured quads blended
 * with premultiplied alpha. Create, use and release it on one thread.
 */
public class GlRenderer extends Renderer {

    private static final String VERTEX_SHADER = "attribute vec2 aPos;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "  vTexCoord = vec2(aPos.x + 1.0, 1.0 - aPos.y) * 0.5;\n"
            + "  gl_Position = vec4(aPos, 0.0, 1.0);\n"
            + "}\n";
    /** The plain shader; custom ones sample the same uTexture at vTexCoord. */
    private static final String FRAGMENT_SHADER = "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform sampler2D uTexture;\n"
            + "void main() {\n"
            + "  gl_FragColor = texture2D(uTexture, vTexCoord);\n"
            + "}\n";

    private final EGLDisplay display;
    private final EGLContext context;
    private final EGLSurface surface;
    private final String glRendererName;
    private final FloatBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[] {-1, -1, 1, -1, -1, 1, 1, 1});
    private final int plainProgram;
    private final int frameTexture;
    private RenderConfig config;
    private boolean drawing;

    public GlRenderer(SurfaceHolder holder) {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] values = new int[2];
        EGL14.eglInitialize(display, values, 0, values, 1);
        EGLConfig[] configs = new EGLConfig[1];
        EGL14.eglChooseConfig(display, new int[] {EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_RED_SIZE, 5, EGL14.EGL_GREEN_SIZE, 6, EGL14.EGL_BLUE_SIZE, 5, EGL14.EGL_NONE}, 0,
                configs, 0, 1, values, 0);
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT,
                new int[] {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE}, 0);
        surface = EGL14.eglCreateWindowSurface(display, configs[0], holder, new int[] {EGL14.EGL_NONE}, 0);
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new IllegalStateException("EGL error " + EGL14.eglGetError());
        }
        // kept for needsWarning, which the UI thread calls without the context
        glRendererName = String.valueOf(GLES20.glGetString(GLES20.GL_RENDERER));
        plainProgram = buildProgram(FRAGMENT_SHADER);
        frameTexture = createTexture();
        quad.position(0);
        GLES20.glEnableVertexAttribArray(0);
        GLES20.glVertexAttribPointer(0, 2, GLES20.GL_FLOAT, false, 0, quad);
        GLES20.glEnable(GLES20.GL_BLEND);
        GLES20.glBlendFunc(GLES20.GL_ONE, GLES20.GL_ONE_MINUS_SRC_ALPHA);
    }

    /** @return whether GL runs in software, so the software renderer would do better. */
    public boolean needsWarning() {
        return glRendererName.matches("(?i).*(pixelflinger|llvmpipe|softpipe|software|swiftshader).*");
    }

    @Override
    public ShaderLoader getShaderLoader() {
        return new ShaderLoader();
    }

    /** Builds the config's program for the frame, and uploads an image when its target is created. */
    @Override
    public RenderTarget updateTarget(RenderTarget target, RectF dest, Bitmap image, RenderConfig config) {
        if (image == null && config.program == 0) {
            config.program = config.fragmentShader == null ? plainProgram : buildProgram(config.fragmentShader);
        }
        if (image != null && target == null) {
            target = new RenderTarget();
            target.texture = createTexture();
            GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, image, 0);
        }
        return super.updateTarget(target, dest, image, config);
    }

    @Override
    public void applyConfig(RenderConfig config) {
        this.config = config;
        int filter = config.linearFiltering ? GLES20.GL_LINEAR : GLES20.GL_NEAREST;
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, filter);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, filter);
    }

    @Override
    public void uploadFrame(ByteBuffer pixels) {
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, frameTexture);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGB, config.width, config.height, 0,
                GLES20.GL_RGB, GLES20.GL_UNSIGNED_SHORT_5_6_5, pixels);
    }

    @Override
    public void drawTarget(RenderTarget target) {
        if (!drawing) {
            drawing = true;
            if (letterboxed) {
                GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            }
        }
        RectF d = target.dest;
        GLES20.glViewport(Math.round(d.left), height - Math.round(d.bottom), Math.round(d.width()),
                Math.round(d.height()));
        GLES20.glUseProgram(target.image == null ? config.program : plainProgram);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, target.image == null ? frameTexture : target.texture);
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
    }

    @Override
    public void present() {
        EGL14.eglSwapBuffers(display, surface);
        drawing = false;
    }

    @Override
    public void release() {
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, surface);
        EGL14.eglDestroyContext(display, context);
    }

    /** @return the linked program, or the plain one when the fragment shader does not link. */
    private int buildProgram(String fragmentShader) {
        int program = GLES20.glCreateProgram();
        int vertex = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragment = compileShader(GLES20.GL_FRAGMENT_SHADER, fragmentShader);
        GLES20.glAttachShader(program, vertex);
        GLES20.glAttachShader(program, fragment);
        GLES20.glBindAttribLocation(program, 0, "aPos");
        GLES20.glLinkProgram(program);
        GLES20.glDeleteShader(vertex);
        GLES20.glDeleteShader(fragment);
        int[] status = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, status, 0);
        if (status[0] == 0) {
            Log.w("GlRenderer", "Shader failed: " + GLES20.glGetProgramInfoLog(program));
            GLES20.glDeleteProgram(program);
            return plainProgram;
        }
        return program;
    }

    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        return shader;
    }

    /** @return a new texture, bound, clamped and linearly filtered. */
    private static int createTexture() {
        int[] id = new int[1];
        GLES20.glGenTextures(1, id, 0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, id[0]);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        return id[0];
    }
}
