/*
 * Runs the emulator on one background thread, which stays parked in waitForRun until resumeThread
 * hands it a run request. It then loops in runEmulation, which sets keys, paces frames with
 * FrameTimer, runs frames through link and feeds audio, until pauseThread or shutdown changes
 * state. Callers and the worker meet on this object's monitor, and every state change waits for
 * the worker to answer it. When a LinkSession is attached, keys go to the peer every few ticks and
 * the loop blocks until the peer's keys come back. The console writes into the shared screen
 * buffer, and getScreenBitmap and applyTo read from it.
 */
package com.zalvevik.gbc;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.AudioTrack;

import com.zalvevik.gbc.render.Renderer;

import java.io.IOException;
import java.nio.ByteBuffer;

public final class EmulatorRunner {

    /**
     * Worker states. resumeThread also uses the literal 3 as a handoff value between INIT and
     * EXEC, and waitForRun turns it into EXEC.
     */
    private static final int STATE_INIT = 0;
    private static final int STATE_EXEC = 1;
    private static final int STATE_WAIT = 2;
    private static final int STATE_EXIT = 4;

    private final Link link;
    private final Thread thread;
    private boolean running;
    private boolean pendingFrame;
    /**
     * runEmulation reads this in its loop condition without holding the lock, so volatile makes a
     * change from pauseThread or shutdown visible to it.
     */
    private volatile int state = STATE_INIT;
    /**
     * 160x144 pixels at two bytes each, matching the RGB_565 bitmap and the buffer handed to the
     * console and renderer.
     */
    private final ByteBuffer screenBuffer = ByteBuffer.allocateDirect(160 * 144 * 2);
    private float speed = 1.0f;
    private int frameSkip;
    /**
     * Written by the caller through setKeys and read on every tick by the worker thread.
     */
    private volatile int keys;
    /**
     * Remaining ticks a direction stays pressed; the sign selects the direction and pollDirections
     * counts it toward zero.
     */
    private int dirX;
    private int dirY;
    private FrameListener listener;
    private ThrottleListener throttleListener;
    private Renderer.RenderConfig renderConfig;
    private Renderer.RenderTarget renderTarget;
    private AudioTrack audioTrack;
    private Runnable pendingTask;
    private LinkSession linkSession;
    /**
     * Ticks left until the next key exchange with the peer; with sendInterval 5, keys go out on
     * every fifth tick.
     */
    private int sendCountdown;
    private final int sendInterval = 5;

    private final FrameTimer frameTimer = new FrameTimer();

    public interface FrameListener {
        void onFrame();
    }

    public interface ThrottleListener {
        void onThrottle();
    }

    public EmulatorRunner(Link link) {
        this.link = link;
        // The worker lives until waitForRun returns false after shutdown.
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (waitForRun()) {
                    EmulatorRunner.this.runEmulation();
                }
            }
        });
        thread.start();
    }

    public void attachLinkSession(LinkSession linkSession) {
        this.linkSession = linkSession;
        // The first exchange happens sendInterval ticks after attaching; clearing pendingFrame
        // drops a frame deferred under an earlier session.
        sendCountdown = sendInterval;
        pendingFrame = false;
    }

    public void setDirection(float dx, float dy) {
        // Turns a displacement into a tick count: dx 0.5 holds right for 30 ticks and dx -1 holds
        // left for 60; the cast truncates, so abs(dx) below 1/60 presses nothing.
        this.dirX = (int)(dx * 60);
        this.dirY = (int)(dy * 60);
    }

    public void setFrameListener(FrameListener l) {
        listener = l;
    }

    public void setAudioTrack(AudioTrack audioTrack) {
        this.audioTrack = audioTrack;
    }

    public void setKeys(int keys) {
        this.keys = keys;
    }

    public void setSpeed(float speed) {
        this.speed = speed;
    }

    public void setFrameSkip(int frameSkip) {
        this.frameSkip = frameSkip;
    }

    public Bitmap getScreenBitmap() {
        final Bitmap bitmap = Bitmap.createBitmap(160, 144, Bitmap.Config.RGB_565);
        // copyPixelsFromBuffer reads from the buffer's current position, so it is rewound to copy
        // the whole frame.
        screenBuffer.position(0);
        bitmap.copyPixelsFromBuffer(screenBuffer);
        return bitmap;
    }

    public void stop() {
        // running records the caller's intent; resumeThread also checks it, so a start made before
        // a console and render target exist takes effect only on a later resumeThread call.
        if (running) {
            running = false;
            pauseThread();
        }
    }

    public void start() {
        if (!running) {
            running = true;
            resumeThread();
        }
    }

    public synchronized void pauseThread() {
        // Only an executing worker is paused: WAIT ends the emulation loop, the interrupt breaks a
        // sleep or a wait for the peer, and the caller blocks until waitForRun sets INIT again.
        if (state == STATE_EXEC) {
            state = STATE_WAIT;
            thread.interrupt();
            while (state == STATE_WAIT) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    public synchronized void resumeThread() {
        // All four conditions must hold; otherwise the call does nothing and the worker stays
        // parked.
        if (running && link.currentConsole != null && renderTarget != null && state == STATE_INIT) {
            // waitForRun sees the state leave INIT, sets EXEC and notifies, which ends the wait
            // below.
            state = 3;
            notify();
            while (state == 3) {
                try {
                    wait();
                } catch (InterruptedException ex) {
                }
            }
        }
    }

    public void shutdown() {
        synchronized (this) {
            // EXIT makes the emulation loop fail its condition and makes waitForRun return false,
            // so the thread ends and join returns.
            state = STATE_EXIT;
            notify();
        }
        try {
            thread.join();
        }
        catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    public synchronized void runOnThread(Runnable task) {
        // The task runs on the worker while it is parked: waitForRun's loop runs pendingTask,
        // clears it and notifies this caller. The monitor is reentrant, so the nested synchronized
        // calls do not deadlock.
        pauseThread();
        pendingTask = task;
        notify();
        while (pendingTask != null) {
            try {
                wait();
            }
            catch (InterruptedException ex) { }
        }
        resumeThread();
    }

    public void attachListeners(Renderer.RenderConfig cfg, ThrottleListener tl) {
        renderConfig = cfg;
        throttleListener = tl;
    }

    public void detachRenderer(Renderer r) {
        renderConfig = null;
        renderTarget = null;
        throttleListener = null;
    }

    public void renderInto(Renderer r, Rect dest) {
        // The renderer may reuse or replace the previous target; resumeThread will not start
        // emulation until a target exists.
        renderTarget = r.updateTarget(renderTarget, new RectF(dest), null, renderConfig);
    }

    public void applyTo(Renderer r) {
        r.applyConfig(renderConfig);
        // Rewound so the upload reads the frame from its first byte.
        screenBuffer.position(0);
        r.uploadFrame(screenBuffer);
        r.drawTarget(renderTarget);
    }

    private synchronized boolean waitForRun() {
        // Answers pauseThread: back to INIT, clear the interrupt flag it left so later waits are
        // not cut short, and wake the paused caller.
        if (state == STATE_WAIT) {
            state = STATE_INIT;
            Thread.interrupted();
            notify();
        }
        while (state == STATE_INIT) {
            try {
                wait();
            }
            catch (InterruptedException ex) { }
            // Checked after every wakeup, so a task handed over by runOnThread runs on this thread
            // before it resumes waiting.
            if (pendingTask != null) {
                pendingTask.run();
                pendingTask = null;
                notify();
            }
        }
        // Completes the handoff begun by resumeThread.
        if (state == 3) {
            state = STATE_EXEC;
            notify();
        }
        return state != STATE_EXIT;
    }

    /**
     * Lag budget: frameSkip, raised to at least 5 when running faster than 1x, then scaled by
     * speed and capped at 200. For example, speed 2 and frameSkip 0 give 5*2=10, and speed 0.5 and
     * frameSkip 3 give 1.
     */
    private static int computeFrameBudget(float speed, int frameSkip) {
        int budget = frameSkip;
        if (speed > 1.0f && budget < 5) {
            budget = 5;
        }
        budget = (int)(budget * speed);
        if (budget > 200) {
            budget = 200;
        }
        return budget;
    }

    /**
     * When turboOn is set, bit 0x1000 adds 0x10 and bit 0x2000 adds 0x20; the 0xf000 nibble is
     * always stripped before the keys reach the console. Callers pass (phase & 2), so turbo is on
     * for two updates and off for two.
     */
    private static int mapKeys(int keys, boolean turboOn) {
        if ((keys & 0xf000) != 0) {
            if (turboOn) {
                if ((keys & 0x1000) != 0) {
                    keys |= 0x10;
                }
                if ((keys & 0x2000) != 0) {
                    keys |= 0x20;
                }
            }
            keys &= 0xffff0fff;
        }
        return keys;
    }

    /**
     * Uses up one tick of each counter: negative X gives 0x2, positive X 0x1, negative Y 0x4 and
     * positive Y 0x8. For example, dirX=-3 and dirY=2 return 0x6 and leave -2 and 1.
     */
    private int pollDirections() {
        int mask = 0;
        if (dirX != 0) {
            if (dirX < 0) {
                dirX++;
                mask = 0x2;
            }
            else if (dirX > 0) {
                dirX--;
                mask = 0x1;
            }
        }
        if (dirY != 0) {
            if (dirY < 0) {
                dirY++;
                mask |= 0x4;
            }
            else if (dirY > 0) {
                dirY--;
                mask |= 0x8;
            }
        }
        return mask;
    }

    private void runEmulation() {
        final LinkSession linkSession = this.linkSession;
        // Completes the frame deferred when the last run was interrupted while waiting for the
        // peer's keys.
        if (pendingFrame) {
            try {
                linkSession.processIncoming();
            }
            catch (InterruptedException ex) {
                return;
            }
            link.runFrame(true);
            pendingFrame = false;
        }
        final Console console = link.currentConsole;
        final FrameTimer frameTimer = this.frameTimer;
        final AudioTrack audioTrack = this.audioTrack;
        // The rate passed to the console is the track rate divided by speed, so 44100 at speed 2
        // becomes 22050.
        final int audioSampleRate = audioTrack == null ? 0 : (int)(audioTrack.getSampleRate() / speed);
        final FrameListener listener = this.listener;
        int phase = 0;
        // Directions held before a pause do not carry into the new run.
        dirX = dirY = 0;
        console.setScreenBuffer(screenBuffer);
        // Speed 1.5 paces at 90 frames per second.
        frameTimer.setFps((int)(60 * speed));
        frameTimer.setMaxLag(computeFrameBudget(speed, frameSkip));
        frameTimer.reset();
        if (audioTrack != null) {
            audioTrack.play();
        }
        while (state == STATE_EXEC) {
            // Poll directions on each tick.
            final int dirMask = pollDirections();
            // Without a link, keys are set on every tick, and phase advances once per update to
            // drive turbo.
            if (linkSession == null) {
                int keys = this.keys | dirMask;
                console.setKeys(mapKeys(keys, (phase & 2) != 0));
                phase++;
            }
            // For remote link, send keys every several ticks.
            else if (--sendCountdown <= 0) {
                // Between exchanges the console keeps its previous keys.
                sendCountdown = sendInterval;
                int keys = this.keys | dirMask;
                keys = mapKeys(keys, (phase & 2) != 0);
                phase++;
                console.setKeys(keys);
                try {
                    // A send failure is ignored, but processIncoming still blocks until the peer's
                    // keys packet arrives, applying reset and state packets on the way.
                    linkSession.sendKeys(keys);
                } catch (IOException ex) {
                }
                try {
                    linkSession.processIncoming();
                } catch (InterruptedException ex) {
                    // Interrupted while waiting for the peer; the frame is run on the next start.
                    pendingFrame = true;
                    break;
                }
            }
            if (listener != null) {
                listener.onFrame();
            }
            // The timer reports true while it is behind schedule; onThrottle fires only on frames
            // that were on time.
            boolean lagging = frameTimer.waitForFrame();
            link.runFrame(lagging);
            if (!lagging) {
                throttleListener.onThrottle();
            }
            if (audioTrack != null) {
                // The returned count is the number of shorts to write from audioBuffer.
                int count = console.getAudioSamples(audioBuffer, audioSampleRate);
                audioTrack.write(audioBuffer, 0, count);
            }
        }
        if (audioTrack != null) {
            // Paused rather than stopped, so the next run's play resumes the same track.
            audioTrack.pause();
        }
    }

    /**
     * Reused on every tick for audio samples.
     */
    private final short[] audioBuffer = new short[8192];

}
