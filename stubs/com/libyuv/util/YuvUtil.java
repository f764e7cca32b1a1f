// Stand-in for com.libyuv.util.YuvUtil, a JNI wrapper of libyuv that no registry serves: the same
// conversions done in Java. I420 is a full Y plane followed by quarter-size U and V planes; colours
// follow BT.601 in video range.
package com.libyuv.util;

import android.media.Image;

import java.nio.ByteBuffer;

public class YuvUtil {
    /**
     * ARGB_8888 pixels as a Bitmap copies them out (R, G, B, A bytes per pixel) into I420. Each
     * chroma sample is the mean of its 2x2 block.
     */
    public static void toI420(byte[] argb, int width, int height, int length, byte[] i420) {
        int ySize = width * height;
        int chromaWidth = (width + 1) / 2;
        int chromaSize = chromaWidth * ((height + 1) / 2);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int p = (y * width + x) * 4;
                int r = argb[p] & 0xff, g = argb[p + 1] & 0xff, b = argb[p + 2] & 0xff;
                i420[y * width + x] = (byte) (((66 * r + 129 * g + 25 * b + 128) >> 8) + 16);
            }
        }
        for (int cy = 0; cy < (height + 1) / 2; cy++) {
            for (int cx = 0; cx < chromaWidth; cx++) {
                int r = 0, g = 0, b = 0, n = 0;
                for (int y = cy * 2; y < Math.min(cy * 2 + 2, height); y++) {
                    for (int x = cx * 2; x < Math.min(cx * 2 + 2, width); x++) {
                        int p = (y * width + x) * 4;
                        r += argb[p] & 0xff;
                        g += argb[p + 1] & 0xff;
                        b += argb[p + 2] & 0xff;
                        n++;
                    }
                }
                r /= n;
                g /= n;
                b /= n;
                int c = cy * chromaWidth + cx;
                i420[ySize + c] = (byte) (((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128);
                i420[ySize + chromaSize + c] = (byte) (((112 * r - 94 * g - 18 * b + 128) >> 8) + 128);
            }
        }
    }

    /** The Y, U and V planes of a YUV_420_888 image as I420 bytes (type 0), honouring strides. */
    public static byte[] getImageData(Image image, int type) {
        int width = image.getWidth();
        int height = image.getHeight();
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        byte[] i420 = new byte[width * height + 2 * chromaWidth * chromaHeight];
        Image.Plane[] planes = image.getPlanes();
        int offset = copyPlane(planes[0], width, height, i420, 0);
        offset = copyPlane(planes[1], chromaWidth, chromaHeight, i420, offset);
        copyPlane(planes[2], chromaWidth, chromaHeight, i420, offset);
        return i420;
    }

    private static int copyPlane(Image.Plane plane, int width, int height, byte[] out, int offset) {
        ByteBuffer buffer = plane.getBuffer();
        int rowStride = plane.getRowStride();
        int pixelStride = plane.getPixelStride();
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                out[offset++] = buffer.get(y * rowStride + x * pixelStride);
            }
        }
        return offset;
    }

    /** The I420 frame turned clockwise by orientation (0, 90, 180 or 270 degrees). */
    public static byte[] fix(int orientation, int width, int height, byte[] i420) {
        if (orientation % 360 == 0) return i420;
        byte[] out = new byte[i420.length];
        int chromaWidth = (width + 1) / 2;
        int chromaHeight = (height + 1) / 2;
        int ySize = width * height;
        int chromaSize = chromaWidth * chromaHeight;
        rotate(i420, 0, width, height, orientation, out, 0);
        rotate(i420, ySize, chromaWidth, chromaHeight, orientation, out, ySize);
        rotate(i420, ySize + chromaSize, chromaWidth, chromaHeight, orientation, out, ySize + chromaSize);
        return out;
    }

    private static void rotate(byte[] src, int srcOffset, int width, int height, int orientation, byte[] dst, int dstOffset) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int target;
                switch (orientation % 360) {
                    case 90:
                        target = x * height + (height - 1 - y);
                        break;
                    case 180:
                        target = (height - 1 - y) * width + (width - 1 - x);
                        break;
                    default:
                        target = (width - 1 - x) * height + y;
                        break;
                }
                dst[dstOffset + target] = src[srcOffset + y * width + x];
            }
        }
    }
}
