/*
 * Draws I420 frames taken from an OpenGLRenderQueue onto a SurfaceTexture. The constructor starts
 * a thread that sets up an EGL display, context and window surface, then a shader program and
 * three luminance textures. The thread then loops, taking the newest frame (waiting at most 200
 * ms) and drawing it, until dispose sets the flag and interrupts it. All EGL and GL work happens
 * on that thread, where the context is current. releaseEgl runs in finally, so the surface and
 * context are released whether the loop ends through dispose, an interrupt or an error.
 */
package com.galrito.ots_app.gl;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * Draws the I420 frames of a queue into a SurfaceTexture, on a thread of its own with its own EGL
 * context: Y, U and V go to three textures and a fragment shader turns them into RGB.
 */
public class OpenGLRenderer implements Runnable {
    private final String TAG = OpenGLRenderer.class.getName();

    private static final String VERTEX_SHADER =
            "attribute vec4 aPosition;\n" +
            "attribute vec2 aTexCoord;\n" +
            "varying vec2 vTexCoord;\n" +
            "void main() {\n" +
            "  gl_Position = aPosition;\n" +
            "  vTexCoord = aTexCoord;\n" +
            "}\n";
    /**
     * Converts BT.601 video-range YUV to RGB: Y 16 with U = V = 128 gives black, and Y 235 gives
     * 1.164 * (235/255 - 0.0625) ≈ 1.0 on each channel, white.
     */
    private static final String FRAGMENT_SHADER =
            "precision mediump float;\n" +
            "varying vec2 vTexCoord;\n" +
            "uniform sampler2D yTexture;\n" +
            "uniform sampler2D uTexture;\n" +
            "uniform sampler2D vTexture;\n" +
            "void main() {\n" +
            "  float y = 1.164 * (texture2D(yTexture, vTexCoord).r - 0.0625);\n" +
            "  float u = texture2D(uTexture, vTexCoord).r - 0.5;\n" +
            "  float v = texture2D(vTexture, vTexCoord).r - 0.5;\n" +
            "  gl_FragColor = vec4(y + 1.596 * v, y - 0.392 * u - 0.813 * v, y + 2.017 * u, 1.0);\n" +
            "}\n";
    // A full-screen strip: x, y, then s, t with the image's first row at the top.
    private static final float[] VERTICES = {
            -1f, -1f, 0f, 1f,
            1f, -1f, 1f, 1f,
            -1f, 1f, 0f, 0f,
            1f, 1f, 1f, 0f,
    };

    private final SurfaceTexture surfaceTexture;
    private final OpenGLRenderQueue queue;
    private final Thread thread;
    /**
     * Written by dispose on the caller's thread and read by the render loop, hence volatile.
     */
    private volatile boolean disposed;

    /**
     * These start as the EGL "no" values so releaseEgl can tell what was actually created.
     */
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext context = EGL14.EGL_NO_CONTEXT;
    private EGLSurface surface = EGL14.EGL_NO_SURFACE;
    private int program;
    /**
     * Textures for the Y, U and V planes, bound to texture units 0, 1 and 2 in that order.
     */
    private final int[] textures = new int[3];

    /**
     * The thread starts at once and keeps running until dispose; the surface texture and queue
     * must be ready before construction.
     */
    public OpenGLRenderer(SurfaceTexture surfaceTexture, OpenGLRenderQueue queue, String threadName) {
        this.surfaceTexture = surfaceTexture;
        this.queue = queue;
        thread = new Thread(this, threadName);
        thread.start();
    }

    @Override
    public void run() {
        try {
            initEgl();
            initGl();
            while (!disposed) {
                // take returns null after 200 ms with no frame, so the disposed flag is rechecked
                // at least that often.
                OpenGLRenderQueue.Frame frame = queue.take(200);
                // The flag is checked again after the wait, so a frame taken during disposal is
                // not drawn.
                if (frame != null && !disposed) draw(frame.data, frame.width, frame.height);
            }
        } catch (InterruptedException ignored) {
        } catch (Exception e) {
            // Any other failure, including the setup exceptions below, is logged and ends the
            // thread.
            Log.e(TAG, "渲染线程出错：" + e.getMessage());
        } finally {
            releaseEgl();
        }
    }

    private void initEgl() {
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Any EGL setup failure throws here and is caught in run.
        if (!EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        // Asks for 8 bits per RGBA channel on a config that can render OpenGL ES 2.
        int[] configAttributes = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_ALPHA_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] count = new int[1];
        // At most one config is requested; a count of 0 means none matched.
        if (!EGL14.eglChooseConfig(display, configAttributes, 0, configs, 0, 1, count, 0) || count[0] == 0) {
            throw new RuntimeException("eglChooseConfig failed");
        }
        int[] contextAttributes = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        // An OpenGL ES 2 context that shares nothing with other contexts.
        context = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttributes, 0);
        // Buffers swapped on this surface reach the SurfaceTexture.
        surface = EGL14.eglCreateWindowSurface(display, configs[0], surfaceTexture, new int[]{EGL14.EGL_NONE}, 0);
        // Every GL call after this needs the context current on this thread.
        if (!EGL14.eglMakeCurrent(display, surface, surface, context)) {
            throw new RuntimeException("eglMakeCurrent failed");
        }
    }

    private void initGl() {
        program = GLES20.glCreateProgram();
        // compile only logs its errors, so setup goes on even with a shader that failed.
        GLES20.glAttachShader(program, compile(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER));
        GLES20.glAttachShader(program, compile(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER));
        GLES20.glLinkProgram(program);
        GLES20.glUseProgram(program);

        // GL reads vertex data from a direct buffer in native byte order, 4 bytes per float.
        FloatBuffer vertices = ByteBuffer.allocateDirect(VERTICES.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        vertices.put(VERTICES).position(0);
        int position = GLES20.glGetAttribLocation(program, "aPosition");
        // The stride is 16 bytes, four floats per vertex; the position takes the first two.
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(position);
        // Texture coordinates start at float 2 of each vertex, and the pointer takes the buffer's
        // current position, so the position is moved first.
        vertices.position(2);
        int texCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        GLES20.glVertexAttribPointer(texCoord, 2, GLES20.GL_FLOAT, false, 16, vertices);
        GLES20.glEnableVertexAttribArray(texCoord);

        GLES20.glGenTextures(3, textures, 0);
        String[] samplers = {"yTexture", "uTexture", "vTexture"};
        for (int i = 0; i < 3; i++) {
            GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + i);
            GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[i]);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
            // Clamp-to-edge wrapping with no mipmaps is what OpenGL ES 2 needs to sample textures
            // whose sides are not powers of two.
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
            GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
            // Sampler i reads texture unit i.
            GLES20.glUniform1i(GLES20.glGetUniformLocation(program, samplers[i]), i);
        }
        // Rows are unpacked with no padding, since a plane's width need not be a multiple of 4:
        // width 321 gives chroma rows of 161 bytes.
        GLES20.glPixelStorei(GLES20.GL_UNPACK_ALIGNMENT, 1);
    }

    private int compile(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] status = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, status, 0);
        // A failed compile is only logged; the shader is still returned and attached.
        if (status[0] == 0) Log.e(TAG, "着色器编译失败：" + GLES20.glGetShaderInfoLog(shader));
        return shader;
    }

    private void draw(byte[] i420, int width, int height) {
        // Chroma sizes round up, so 321x241 gives 161x121 chroma planes, a ySize of 77361 and a
        // chromaSize of 19481.
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int ySize = width * height;
        int chromaSize = chromaWidth * chromaHeight;
        // In I420, U follows Y and V follows U, so the array must hold at least ySize + 2 *
        // chromaSize bytes.
        upload(0, ByteBuffer.wrap(i420, 0, ySize), width, height);
        upload(1, ByteBuffer.wrap(i420, ySize, chromaSize), chromaWidth, chromaHeight);
        upload(2, ByteBuffer.wrap(i420, ySize + chromaSize, chromaSize), chromaWidth, chromaHeight);
        // The viewport is set to the frame's size on each draw, not to the surface's.
        GLES20.glViewport(0, 0, width, height);
        // Four vertices in a strip make two triangles that cover the viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        EGL14.eglSwapBuffers(display, surface);
    }

    private void upload(int index, ByteBuffer plane, int width, int height) {
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0 + index);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textures[index]);
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_LUMINANCE, width, height, 0,
                GLES20.GL_LUMINANCE, GLES20.GL_UNSIGNED_BYTE, plane.slice());
    }

    private void releaseEgl() {
        // Nothing to release when setup never got a display; because display is reset at the end,
        // a second call returns here too.
        if (display == EGL14.EGL_NO_DISPLAY) return;
        // The context is unbound before the surface and context are destroyed.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (surface != EGL14.EGL_NO_SURFACE) EGL14.eglDestroySurface(display, surface);
        if (context != EGL14.EGL_NO_CONTEXT) EGL14.eglDestroyContext(display, context);
        EGL14.eglReleaseThread();
        display = EGL14.EGL_NO_DISPLAY;
    }

    /** Stops the drawing thread and releases its EGL context and surface. */
    public void dispose() {
        // The flag is set first, then the interrupt wakes take from its wait. join waits at most
        // one second, so dispose may return while the thread is still releasing EGL.
        disposed = true;
        thread.interrupt();
        try {
            thread.join(1000);
        } catch (InterruptedException e) {
            // Keeps the caller's interrupt status when the join itself is interrupted.
            Thread.currentThread().interrupt();
        }
    }
}
