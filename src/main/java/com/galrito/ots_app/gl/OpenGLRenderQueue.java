package com.galrito.ots_app.gl;

/**
 * Hands the newest I420 frame to its renderer. A frame not yet taken is replaced by a newer one, so
 * a slow renderer drops frames instead of queueing them.
 */
public class OpenGLRenderQueue {
    static class Frame {
        final byte[] data;
        final int width;
        final int height;

        Frame(byte[] data, int width, int height) {
            this.data = data;
            this.width = width;
            this.height = height;
        }
    }

    private Frame frame;

    public synchronized void render(byte[] data, int width, int height) {
        frame = new Frame(data, width, height);
        notifyAll();
    }

    /** Waits at most timeoutMillis for a frame and takes it; null when none came. */
    synchronized Frame take(long timeoutMillis) throws InterruptedException {
        if (frame == null) wait(timeoutMillis);
        Frame taken = frame;
        frame = null;
        return taken;
    }
}
