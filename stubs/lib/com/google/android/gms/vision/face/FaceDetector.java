/*
 * Stand-in for Play Services face detection (not served by any registry). It reports each
 * connected region of skin-coloured pixels as a face, so what it finds follows the picture.
 * Mode, tracking and landmark settings change nothing here.
 */
package com.google.android.gms.vision.face;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PointF;
import android.util.SparseArray;

import com.google.android.gms.vision.Frame;

public class FaceDetector {

    public static final int ACCURATE_MODE = 1;
    public static final int ALL_LANDMARKS = 1;

    /** A region smaller than this share of the picture (or than 64 pixels) is noise, not a face. */
    private static final int MIN_AREA_DIVISOR = 400;

    private FaceDetector() {
    }

    /** Faces in reading order of their top left pixel, keyed 0, 1, 2... */
    public SparseArray<Face> detect(Frame frame) {
        Bitmap bitmap = frame.getBitmap();
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pixels = new int[w * h];
        bitmap.getPixels(pixels, 0, w, 0, 0, w, h);
        boolean[] seen = new boolean[w * h];
        int[] queue = new int[w * h];
        int minArea = Math.max(64, w * h / MIN_AREA_DIVISOR);
        SparseArray<Face> faces = new SparseArray<>();

        for (int start = 0; start < pixels.length; start++) {
            if (seen[start] || !isSkin(pixels[start])) {
                continue;
            }
            int head = 0;
            int tail = 0;
            queue[tail++] = start;
            seen[start] = true;
            int left = w, top = h, right = -1, bottom = -1;
            while (head < tail) {
                int p = queue[head++];
                int x = p % w;
                int y = p / w;
                left = Math.min(left, x);
                right = Math.max(right, x);
                top = Math.min(top, y);
                bottom = Math.max(bottom, y);
                int[] neighbours = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int n : neighbours) {
                    if (n >= 0 && !seen[n] && isSkin(pixels[n])) {
                        seen[n] = true;
                        queue[tail++] = n;
                    }
                }
            }
            if (tail >= minArea) {
                faces.append(faces.size(), new Face(new PointF(left, top), right - left + 1, bottom - top + 1));
            }
        }
        return faces;
    }

    /** The usual RGB skin rule for daylight pictures. */
    static boolean isSkin(int color) {
        int r = Color.red(color);
        int g = Color.green(color);
        int b = Color.blue(color);
        int max = Math.max(r, Math.max(g, b));
        int min = Math.min(r, Math.min(g, b));
        return r > 95 && g > 40 && b > 20 && max - min > 15 && Math.abs(r - g) > 15 && r > g && r > b;
    }

    public static class Builder {
        public Builder(Context context) {
        }

        public Builder setMode(int mode) {
            return this;
        }

        public Builder setTrackingEnabled(boolean trackingEnabled) {
            return this;
        }

        public Builder setLandmarkType(int landmarkType) {
            return this;
        }

        public FaceDetector build() {
            return new FaceDetector();
        }
    }
}
