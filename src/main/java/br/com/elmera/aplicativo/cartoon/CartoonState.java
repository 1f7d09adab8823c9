/*
 * Mutable placement of one overlay bitmap: the top-left position, a scale per axis, the rotation
 * in degrees and the touch offsets. The size and bounds are derived from the bitmap's size times
 * the scale, so bmp must be set before any getter is called.
 */
package br.com.elmera.aplicativo.cartoon;

import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.PointF;
import android.graphics.RectF;

public class CartoonState {

    public Bitmap bmp = null;

    public boolean selected = false;

    public float scaleX = 1.0F;

    public float scaleY = 1.0F;

    public PointF position = new PointF();

    public PointF touchPoint = new PointF();

    public PointF touchPointAbsolute = new PointF();

    public boolean firstDraw = true;

    public int rotate = 0;

    public float getWidth() {

        // Example: a 400 px wide bitmap with scaleX 0.5 is 200 px wide on screen.
        float w = bmp.getWidth();

        return w * scaleX;

    }

    public float getHeight() {

        float h = bmp.getHeight();

        return h * scaleY;

    }

    public float getRight() {

        return position.x + getWidth();

    }

    public float getBottom() {

        return position.y + getHeight();

    }

    public RectF getRectF() {

        return new RectF(position.x, position.y,
                position.x + getWidth(), position.y + getHeight());

    }

    public Point getCenterPoint() {

        RectF rectF = getRectF();

        // The center is truncated to whole pixels.
        return new Point ( (int) rectF.centerX(), (int) rectF.centerY());

    }

}
