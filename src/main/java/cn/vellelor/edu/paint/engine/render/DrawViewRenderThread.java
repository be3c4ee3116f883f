/*
 * Draws the host's content onto a Surface built from a SurfaceTexture, on this thread's own
 * looper. requestRender and post queue message 1, and repeated requests collapse into one pending
 * message. That message runs doRender, which locks the tracker's dirty region, clears it, lets the
 * host draw and posts the frame, then runs the queued callbacks. stateLock guards the rendering,
 * quitting and released flags, and quitSafely waits on it for a frame in progress. initHandler
 * must run after start(), because until the handler exists scheduleRender does nothing and only
 * post's callback queue fills.
 */
package cn.vellelor.edu.paint.engine.render;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import cn.vellelor.edu.paint.engine.core.DrawViewHost;

import java.util.concurrent.ConcurrentLinkedQueue;

public class DrawViewRenderThread extends HandlerThread {
    /**
     * Callbacks from post, run after the next frame finishes or during quitSafely.
     */
    private final ConcurrentLinkedQueue<Runnable> callbackQueue = new ConcurrentLinkedQueue<>();
    private final Object stateLock = new Object();
    /**
     * Only one drainCallbacks runs at a time, whether on the render thread or the quitting thread,
     * so callbacks never run concurrently with each other.
     */
    private final Object queueLock = new Object();

    private Handler handler;
    private final Surface surface;

    private final DrawViewHost host;
    private final DirtyRectTracker dirtyTracker;

    /**
     * True from the quitting check in doRender until finishRender, so quitSafely knows a frame is
     * still using the surface.
     */
    private boolean rendering;
    private boolean quitting;
    /**
     * Set once the surface is released; after that post runs callbacks directly on the caller's
     * thread.
     */
    private boolean released;

    public DrawViewRenderThread(String name, SurfaceTexture surfaceTexture,
                                DrawViewHost host, DirtyRectTracker dirtyTracker) {
        super(name);
        this.surface = new Surface(surfaceTexture);
        this.host = host;
        this.dirtyTracker = dirtyTracker;
    }

    private void doRender() {
        synchronized (stateLock) {
            if (quitting) {
                return;
            }
            rendering = true;
        }

        Canvas canvas = null;
        try {
            Surface currentSurface = surface;
            // Returning here still passes through finally, so rendering is cleared and callbacks
            // drain even when no frame was drawn.
            if (currentSurface == null || !currentSurface.isValid()) {
                return;
            }

            Rect dirty = dirtyTracker.consumeDirtyRect();

            // Lock only the dirty region; a null rect locks the whole surface
            canvas = currentSurface.lockCanvas(dirty);

            if (canvas != null) {
                // The locked region keeps the last frame's pixels, so it is cleared before the redraw
                canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                host.drawCanvas(canvas);
            }
        } catch (Exception e) {
            Log.e("DrawViewRenderThread", "doRender error", e);
        } finally {
            // A frame is unlocked and posted only if lockCanvas returned a canvas.
            if (canvas != null) {
                try {
                    surface.unlockCanvasAndPost(canvas);
                } catch (Exception e) {
                    Log.e("DrawViewRenderThread", "unlockCanvasAndPost error", e);
                }
            }
            finishRender();
        }
    }

    private void finishRender() {
        synchronized (stateLock) {
            rendering = false;
            // Wakes quitSafely, which waits in a loop until rendering is false.
            stateLock.notifyAll();
        }
        drainCallbacks();
    }

    private void scheduleRender() {
        // Callers hold stateLock, so quitting cannot change during this check.
        if (quitting || handler == null) {
            return;
        }
        if (!handler.hasMessages(1)) {
            handler.sendEmptyMessage(1);
        }
    }

    private void drainCallbacks() {
        synchronized (queueLock) {
            Runnable callback;
            while ((callback = callbackQueue.poll()) != null) {
                runCallback(callback);
            }
        }
    }

    /**
     * Exceptions are logged so one failing callback neither stops the drain loop nor kills the
     * render thread.
     */
    private void runCallback(Runnable callback) {
        if (callback == null) {
            return;
        }
        try {
            callback.run();
        } catch (RuntimeException e) {
            Log.e("DrawViewRenderThread", "after-render callback failed", e);
        }
    }

    public void requestRender() {
        synchronized (stateLock) {
            scheduleRender();
        }
    }

    public void post(Runnable callback) {
        boolean dispatchNow;
        synchronized (stateLock) {
            dispatchNow = released;
            if (!dispatchNow) {
                if (callback != null) {
                    callbackQueue.offer(callback);
                }
                scheduleRender();
            }
        }
        // Runs outside stateLock, so a callback that posts again cannot deadlock on the lock.
        if (dispatchNow) {
            runCallback(callback);
        }
    }

    @Override
    public boolean quitSafely() {
        boolean interrupted = false;
        synchronized (stateLock) {
            if (released || quitting) {
                return true;
            }
            quitting = true;
            if (handler != null) {
                // Pending render messages are dropped, and doRender's quitting check stops any
                // that still arrive, so only an in-flight frame can touch the surface.
                handler.removeCallbacksAndMessages(null);
            }
            while (rendering) {
                try {
                    stateLock.wait();
                } catch (InterruptedException ignored) {
                    // The interrupt is remembered and restored after quitting, so the wait still
                    // finishes.
                    interrupted = true;
                }
            }
        }

        // The first drain runs callbacks queued before quitting. The second catches ones offered
        // while quitting but before released was set, because post then queues them and
        // scheduleRender returns without a render.
        drainCallbacks();
        if (surface != null) {
            surface.release();
        }
        synchronized (stateLock) {
            released = true;
        }
        drainCallbacks();

        boolean result = super.quitSafely();
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        return result;
    }

    public void initHandler() {
        handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(@NonNull Message msg) {
                // Message 1 is the only message this handler acts on.
                if (msg.what == 1) {
                    doRender();
                }
            }
        };
    }
}
