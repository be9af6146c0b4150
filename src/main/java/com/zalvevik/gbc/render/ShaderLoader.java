/*
 * Reads a named shader asset into a render config, leaving the config unchanged when the asset
 * cannot be opened or read.
 */
package com.zalvevik.gbc.render;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Reads a custom fragment shader from a shader pack's assets at {@code shaders/<name>.fsh}: a
 * complete GLSL ES fragment shader that samples {@code uniform sampler2D uTexture} at
 * {@code varying vec2 vTexCoord}.
 */
public class ShaderLoader {

    /** Sets the shader on the config; a missing one leaves the plain shader. */
    public void loadShader(Renderer.RenderConfig config, String name, AssetManager assets) {
        try (InputStream in = assets.open("shaders/" + name + ".fsh")) {
            // The \A delimiter matches only the start of input, so next() returns the whole stream
            // as one string.
            config.fragmentShader = new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } catch (IOException e) {
            // An IOException such as a missing file is only logged; fragmentShader keeps its
            // earlier value, which is null for a new config.
            Log.w("ShaderLoader", "No shader " + name, e);
        }
    }
}
