/*
 * Receives a frame as width, height and pixel bytes, e.g. from MuteRender.
 */
package com.galrito.ots_app.render;

public interface PreviewCallback {
    void onFrame(int frameWidth, int frameHeight, byte[] frameData);
}
