/*
 * Stand-in for Play Services vision (not served by any registry): a found face, as the box round
 * it in the frame's pixels (position is its top left corner).
 */
package com.google.android.gms.vision.face;

import android.graphics.PointF;

public class Face {

    private final PointF position;
    private final float width;
    private final float height;

    public Face(PointF position, float width, float height) {
        this.position = position;
        this.width = width;
        this.height = height;
    }

    public PointF getPosition() {
        return position;
    }

    public float getWidth() {
        return width;
    }

    public float getHeight() {
        return height;
    }
}
