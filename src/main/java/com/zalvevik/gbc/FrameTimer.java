/*
 * Paces a loop to fps by comparing the frames elapsed on the wall clock since reset with the
 * frames handled. It sleeps when ahead and reports lag when behind, for at most maxLag frames in a
 * row before it resynchronizes.
 */
package com.zalvevik.gbc;

public final class FrameTimer {

    private int maxLag = 2;
    private int fps = 60;
    private long startTime;
    private long frameCount;
    private int lagCount;

    public void setMaxLag(int maxLag) {
        this.maxLag = maxLag;
    }

    public void setFps(int fps) {
        this.fps = fps;
    }

    public void reset() {
        frameCount = 0;
        lagCount = 0;
        startTime = System.currentTimeMillis();
    }

    public boolean waitForFrame() {
        // At fps 60, 1000 ms elapsed gives frame 60. If frameCount becomes 61, the wait is 16 ms,
        // below 20, so it does not sleep; at 63 it sleeps 50 ms.
        final long currentFrame = (System.currentTimeMillis() - startTime) * fps / 1000;
        frameCount++;
        if (currentFrame < frameCount) {
            final long sleep = (frameCount - currentFrame) * 1000 / fps;
            if (sleep >= 20) {
                try {
                    Thread.sleep(sleep);
                }
                catch (InterruptedException ex) {
                }
            }
        }
        else if (currentFrame > frameCount && lagCount < maxLag) {
            lagCount++;
        }
        else {
            // Reached when on time or when the lag budget is spent: the count jumps to the wall
            // clock and lag clears, so the call returns false.
            frameCount = currentFrame;
            lagCount = 0;
        }
        return lagCount > 0;
    }

}
