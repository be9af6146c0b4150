/*
 * Feeds camera frames to the console as small pictures. start() picks a front-facing camera and
 * opens it on a background AsyncTask. Back on the main thread, startPreview() sets the smallest
 * usable preview size and the lowest frame-rate range and points the preview at an off-screen
 * texture. It then streams frames into two alternating buffers and registers with the console,
 * which can call takePicture() to convert the last complete frame to ARGB, rotate and mirror it,
 * and crop it. stop() cancels a pending open or tears the camera down.
 */
package com.zalvevik.gbc.peripheral;

import android.annotation.TargetApi;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.AsyncTask;
import android.os.Build;
import android.util.Log;
import android.view.Display;
import android.view.Surface;
import android.view.WindowManager;

import com.zalvevik.gbc.Console;

import java.io.IOException;
import java.util.List;

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class CameraPreview extends Peripheral implements Camera.PreviewCallback {

    /**
     * Set only once a usable preview size is found, so stop() releases only a configured camera.
     */
    private Camera camera;
    private AsyncTask<Integer, Void, Camera> openTask;

    /**
     * Filled by findCameraId() and read by takePicture() for sensor orientation and facing.
     */
    private Camera.CameraInfo cameraInfo = new Camera.CameraInfo();
    private Camera.Size previewSize;
    private int[] pixels;
    /**
     * frameBuffers[bufferIndex] is the buffer the camera is filling; the other holds the latest
     * complete frame.
     */
    private byte[][] frameBuffers = new byte[2][];
    private int bufferIndex;

    private SurfaceTexture surfaceTexture;

    private final Console console;
    private final Display display;

    public CameraPreview(Console console, WindowManager windowManager) {
        this.console = console;
        display = windowManager.getDefaultDisplay();
    }

    public Bitmap takePicture() {
        int index;
        byte[] data;
        synchronized (this) {
            index = bufferIndex;
            // The lock keeps onPreviewFrame from flipping the index while this frame is converted;
            // before the first frame arrives, this reads buffer 1, which still holds its initial
            // zeros.
            data = frameBuffers[index ^ 1];
            yuvToArgb(pixels, data, previewSize.width, previewSize.height);
        }
        Bitmap src = Bitmap.createBitmap(pixels, previewSize.width, previewSize.height, Bitmap.Config.ARGB_8888);

        Matrix matrix = new Matrix();
        // Sensor orientation plus display rotation for a front camera, minus it for a rear one. For
        // example, a front 270 plus ROTATION_90 gives 360, which needs no side swap.
        int rotate = cameraInfo.orientation;
        int sign = cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT ? 1 : -1;
        switch (display.getOrientation()) {
            case Surface.ROTATION_90:
                rotate += sign * 90;
                break;
            case Surface.ROTATION_180:
                rotate += sign * 180;
                break;
            case Surface.ROTATION_270:
                rotate += sign * 270;
                break;
        }
        matrix.postRotate(rotate);

        //Mirror the image of a front facing camera
        if (cameraInfo.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
            matrix.postScale(-1, 1);
        }

        int w;
        int h;
        // Crop sides are swapped for quarter turns, so the rotated result is 128 wide and 112
        // tall. A rear camera at 90 on ROTATION_0 crops 112 by 128. Rear 90 on ROTATION_270 gives
        // -180, and -180 % 180 is 0 in Java, so there is no swap.
        if (rotate % 180 != 0) {
            w = 112;
            h = 128;
        } else {
            w = 128;
            h = 112;
        }
        // The crop is centred and fits, because chooseSize() only accepts sizes of at least 128 on
        // each side; the matrix applies to the cropped region.
        return Bitmap.createBitmap(src, (src.getWidth() - w) / 2, (src.getHeight() - h) / 2, w, h, matrix, false);
    }

    @Override
    public void start() {
        int cameraId = findCameraId(Camera.CameraInfo.CAMERA_FACING_FRONT, cameraInfo);
        openTask = new OpenTask().execute(cameraId);
    }

    @Override
    public void stop() {
        if (openTask != null) {
            // If the open finishes after this, AsyncTask calls onCancelled instead of
            // onPostExecute, so the camera is released rather than previewed.
            openTask.cancel(false);
            openTask = null;
        }
        if (camera != null) {
            // Unregistered from the console first, so it stops asking for pictures before the
            // camera goes away.
            console.setCamera(null);
            camera.stopPreview();
            camera.release();
            camera = null;
            surfaceTexture.release();
        }
    }

    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        synchronized (this) {
            // The buffer just delivered becomes the complete frame, and the other is queued next.
            // Trace: index 0 with buffer 0 queued; the first frame fills buffer 0, the index
            // becomes 1 and buffer 1 is queued, so takePicture() reads buffer 0.
            bufferIndex ^= 1;
        }
        camera.addCallbackBuffer(frameBuffers[bufferIndex]);
    }

    private void startPreview(Camera camera) {
        Camera.Parameters parameters = camera.getParameters();
        // When no size is at least 128 on both sides, the camera is released and the camera field
        // stays null, so nothing is registered.
        previewSize = chooseSize(parameters);
        if (previewSize == null) {
            Log.w("myoldboy-camera", "No appropriate preview size!");
            camera.release();
            return;
        }
        parameters.setPreviewSize(previewSize.width, previewSize.height);
        Log.d("myoldboy-camera", "Preview size: " + previewSize.width + ", " + previewSize.height);
        this.camera = camera;

        int[] fpsRange = chooseFpsRange(parameters);
        if (fpsRange != null) {
            Log.d("myoldboy-camera", "Preview FPS: " + fpsRange[0]/1000f + " => " + fpsRange[1]/1000f);
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        this.camera.setParameters(parameters);

        // The off-screen texture only gives the preview somewhere to draw; picture data come from
        // the callback buffers.
        surfaceTexture = new SurfaceTexture(0);
        try {
            this.camera.setPreviewTexture(surfaceTexture);
        } catch (IOException e) {
            e.printStackTrace();
        }

        pixels = new int[previewSize.width * previewSize.height];
        // NV21, the default preview format, takes w*h luma bytes plus half as many for chroma, so
        // 176 by 144 gives 25344 + 12672 = 38016 bytes.
        int bufferSize = pixels.length + (pixels.length >> 1);
        frameBuffers[0] = new byte[bufferSize];
        frameBuffers[1] = new byte[bufferSize];
        bufferIndex = 0;

        this.camera.addCallbackBuffer(frameBuffers[bufferIndex]);
        this.camera.setPreviewCallbackWithBuffer(this);
        this.camera.startPreview();

        // Done last, so the console can only call takePicture() once size, pixels and buffers
        // exist.
        console.setCamera(this);
    }

    private class OpenTask extends AsyncTask<Integer, Void, Camera> {

        @Override
        protected Camera doInBackground(Integer... cameraIds) {
            return openCamera(cameraIds);
        }

        @Override
        protected void onCancelled(Camera camera) {
            releaseCamera(camera);
        }

        @Override
        protected void onPostExecute(Camera camera) {
            // Runs on the main thread; a null camera from a failed open is ignored.
            onOpened(camera);
        }

        protected Camera openCamera(Integer... cameraIds) {
            Camera result = null;
            try {
                result = Camera.open(cameraIds[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return result;
        }

        protected void onOpened(Camera camera) {
            if (camera != null) {
                startPreview(camera);
            }
        }

        protected void releaseCamera(Camera camera) {
            if (camera != null) {
                camera.release();
            }
        }
    }

    /**
     * Returns the first camera with the wanted facing and leaves its details in cameraInfo.
     */
    private static int findCameraId(int facing, Camera.CameraInfo cameraInfo) {
        int n = Camera.getNumberOfCameras();
        for (int i = 0; i < n; i++) {
            Camera.getCameraInfo(i, cameraInfo);
            if (cameraInfo.facing == facing) {
                return i;
            }
        }
        //No camera with the wanted facing, fall back to the first one
        Camera.getCameraInfo(0, cameraInfo);
        return 0;
    }

    private static Camera.Size chooseSize(Camera.Parameters parameters) {
        Camera.Size result = null;
        int deltaSum = Integer.MAX_VALUE;

        List<Camera.Size> sizes = parameters.getSupportedPreviewSizes();
        for (Camera.Size size : sizes) {
            // Among sizes at least 128 on each side, keeps the smallest width plus height: 176 by
            // 144 (delta 64) beats 320 by 240 (delta 304), and the first of equal sums wins.
            if (size.width >= 128 && size.height >= 128) {
                int delta = size.width + size.height - 256;
                if (deltaSum > delta) {
                    deltaSum = delta;
                    result = size;
                }
            }
        }
        return result;
    }

    private static int[] chooseFpsRange(Camera.Parameters parameters) {
        int[] result = null;
        int min = Integer.MAX_VALUE;

        List<int[]> ranges = parameters.getSupportedPreviewFpsRange();
        if (ranges != null) {
            for (int[] range : ranges) {
                // Keeps the range with the lowest maximum rate, the first on ties; the result is
                // null when the list is null or empty.
                if (min > range[1]) {
                    min = range[1];
                    result = range;
                }
            }
        }
        return result;
    }

    private static void yuvToArgb(int[] rgb, byte[] yuv, int w, int h) {
        int uvOffset = w * h;
        int rgbIdx = 0;
        int yuvIdx = 0;
        int rr = 0;
        int gg = 0;
        int bb = 0;

        for (int y = 0; y < h; y++) {
            // Two luma rows share one chroma row of w bytes of interleaved pairs, so row y starts
            // at w*h + (y/2)*w.
            int uvIdx = uvOffset + (y >> 1) * w;
            int v = 0;
            int u = 0;

            for (int x = 0; x < w; x++) {
                int yy = yuv[yuvIdx] & 0xff;
                yy -= 16;
                if (yy < 0) {
                    yy = 0;
                }
                if ((x & 1) == 0) {
                    // A new pair is read on even columns and reused for the odd one; the first
                    // byte of each pair goes to v.
                    v = (yuv[uvIdx++] & 0xff) - 128;
                    u = (yuv[uvIdx++] & 0xff) - 128;
                }

                // Each channel is an 18-bit fixed-point value, clamped to 0..262143, and the
                // shifts below keep its top 8 bits. A Y byte of 116 with neutral chroma gives yy
                // 100 and 119200 on every channel; 119200 >> 10 = 116, a mid grey.
                int y1192 = 1192 * yy;
                rr = (y1192 + 1634 * v);
                gg = (y1192 - 833 * v - 400 * u);
                bb = (y1192 + 2066 * u);
                if      (rr < 0)      rr = 0;
                else if (rr > 262143) rr = 262143;
                if      (gg < 0)      gg = 0;
                else if (gg > 262143) gg = 262143;
                if      (bb < 0)      bb = 0;
                else if (bb > 262143) bb = 262143;

                rgb[rgbIdx++] = ((rr << 6) & 0xff0000) | ((gg >> 2) & 0xff00) | ((bb >> 10) & 0xff) | 0xff000000;

                yuvIdx++;
            }
        }
    }
}
