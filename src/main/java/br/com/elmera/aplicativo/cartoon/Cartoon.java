/*
 * An overlay image placed on the editing canvas. It is either a movable accessory or a frame
 * stretched over the whole canvas. setBitmap creates the CartoonState that almost every other
 * method reads, so it must be called first. For touches, the caller uses getIntersectedRect or
 * intersects to decide what was hit and setInterceptedRect to store it. actionDown then records
 * the grab offset, and actionMove either drags the object or resizes it through one of the eight
 * handles built by generateEightRects. drawCartoon, drawSelected and drawActions paint the object,
 * its outline and its handles; drawMoldura paints a frame.
 */
package br.com.elmera.aplicativo.cartoon;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;

import br.com.elmera.aplicativo.R;

import java.util.ArrayList;
import java.util.List;

public class Cartoon {

    public String filePath;

    public Type tipo;

    /**
     * Hit results returned by intersects: a fully transparent pixel gives INTERCEPT_ALPHA, a
     * visible one gives INTERCEPT_COLOR, and a point outside gives -1.
     */
    public static int INTERCEPT_ALPHA = 1;

    public static int INTERCEPT_COLOR = 2;

    /**
     * -1 means actionMove drags the object. Any other value is a handle index from
     * generateEightRects and makes actionMove resize.
     */
    private int interceptedRect = -1;

    private CartoonState state = null;

    /**
     * The rotate icons are decoded on the first drawActions call and kept for later frames.
     */
    private Bitmap bmpRotateLeft;

    private Bitmap bmpRotateRight;

    /**
     * Handle indices match the order of the list built by generateEightRects, going clockwise from
     * the top-left corner to the left edge. 0 and 2 are the rotate handles.
     */
    private final int RECT_SUPERIOR_ESQUERDO = 0;

    private final int RECT_SUPERIOR_CENTRO = 1;

    private final int RECT_SUPERIOR_DIREITO = 2;

    private final int RECT_CENTRO_ESQUERDO = 7;

    private final int RECT_CENTRO_DIREITA = 3;

    private final int RECT_INFERIOR_ESQUERDO = 6;

    private final int RECT_INFERIOR_CENTRO = 5;

    private final int RECT_INFERIOR_DIREITA = 4;

    /**
     * Pixels per dp, set by the caller. It sizes the handles, their stroke and the icon padding.
     */
    public float oneDp;

    /**
     * Drops the references without recycling the bitmap. After this, any method that reads state
     * needs a new setBitmap first.
     */
    public void destroy() {

        state.bmp = null;

        state = null;

    }

    public enum Type {
        ACESSORIO,
        MOLDURA
    }

    public Cartoon(Type type, String path) {

        this.tipo = type;

        this.filePath = path;

    }

    public void setInterceptedRect(int rect) {

        interceptedRect = rect;

    }

    /**
     * Replaces the whole state, so position, scale, rotation and firstDraw all go back to their
     * defaults.
     */
    public void setBitmap(Bitmap bmp) {

        state = new CartoonState();

        state.bmp = bmp;

    }

    public void actionDown(float x, float y) {

        // touchPoint holds the finger's offset from the top-left corner, so dragging keeps the
        // grabbed spot under the finger.
        state.touchPoint.x = x - state.position.x;

        state.touchPoint.y = y - state.position.y;

        // melhorar estas variáveis
        state.touchPointAbsolute.x = x;

        state.touchPointAbsolute.y = y;

    }

    public void actionMove(float x, float y) {

        if (interceptedRect != -1) {

            // resize

            actionMoveResizeRect(interceptedRect, x, y);


        } else {

            // move
            state.position.x = x - state.touchPoint.x;

            // Example: at position (100,200), a press at (130,250) stores an offset of (30,50). A
            // move to (160,300) then places the object at (130,250).
            state.position.y = y - state.touchPoint.y;

        }

    }

    /**
     * Draws the unrotated bounds, expanded by dp pixels on every side, as a closed path using the
     * caller's dashed paint.
     */
    public void drawSelected(Canvas canvas, Paint paintDash, int dp) {

        float x = state.position.x;

        float x_ = x + state.getWidth();

        float y = state.position.y;

        float y_ = y + state.getHeight();

        // expande
        x_ += dp;

        y_ += dp;

        x -= dp;

        y -= dp;

        canvas.save();

        Path path = makeRectangle(x, y, x_, y_);

        canvas.drawPath(path, paintDash);

        try {

            canvas.restore();

        } catch (IllegalStateException ie) {

            ie.printStackTrace();

        }

    }

    /**
     * The last lineTo returns to the start, so the outline closes without a call to close().
     */
    private static Path makeRectangle(final float x1, final float y1,
                                      final float x2, final float y2) {
        final Path path = new Path();

        path.moveTo(x1, y1);
        path.lineTo(x2, y1);
        path.lineTo(x2, y2);
        path.lineTo(x1, y2);
        path.lineTo(x1, y1);

        return path;

    }

    /**
     * Each call turns the object by one degree: counter-clockwise while the top-left handle is
     * held, clockwise for the top-right one. It returns false, changing nothing, for any other
     * handle.
     */
    public boolean executeRotateHold() {

        if (interceptedRect == RECT_SUPERIOR_ESQUERDO) {

            state.rotate--;

            return true;

        } else if (interceptedRect == RECT_SUPERIOR_DIREITO) {

            state.rotate++;

            return true;

        }

        return false;

    }

    /**
     * Handles are drawn at unrotated positions. The two top corners show the rotate icons over a
     * red circle whose radius is 0.6 of the icon box; every other handle is a white square with a
     * 1dp black outline.
     */
    public void drawActions(Context context, Canvas canvas) {

        if (bmpRotateLeft == null) {

            bmpRotateLeft = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_rotate_leftv2);

        }

        if (bmpRotateRight == null) {

            bmpRotateRight = BitmapFactory.decodeResource(context.getResources(),
                    R.drawable.ic_rotate_rightv2);

        }

        final List<Rect> rects = generateEightRects();

        final Paint paintFill = new Paint();
        paintFill.setStyle(Paint.Style.FILL);
        paintFill.setColor(Color.WHITE);

        final Paint paintFillRadius = new Paint();
        paintFillRadius.setStyle(Paint.Style.FILL);
        paintFillRadius.setColor(Color.RED);

        final Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.BLACK);
        paint.setStrokeWidth(1.0F * oneDp);

        // Each rotate icon box grows this much on every side. For example, with oneDp 3 it grows
        // 15 px.
        int tamExpandBitmap = (int) (5.0F * oneDp);

        for (int i = 0; i < rects.size(); i++) {

            Rect rect = rects.get(i);

            if (i == RECT_SUPERIOR_ESQUERDO) {
                // rotacionar ACW

                Rect dest = new Rect(rect.left - tamExpandBitmap,
                        rect.top - tamExpandBitmap,
                        rect.right + tamExpandBitmap,
                        rect.bottom + tamExpandBitmap);

                Rect src = new Rect(0, 0, bmpRotateLeft.getWidth(), bmpRotateLeft.getHeight());

                canvas.drawCircle(dest.centerX(), dest.centerY(), dest.width() * 0.6F, paintFillRadius);

                canvas.drawBitmap(bmpRotateLeft, src, dest, null);

            } else if (i == RECT_SUPERIOR_DIREITO) {
                // rotacionar CW

                Rect src = new Rect(0, 0, bmpRotateRight.getWidth(), bmpRotateRight.getHeight());

                Rect dest = new Rect(rect.left - tamExpandBitmap,
                        rect.top - tamExpandBitmap, rect.right + tamExpandBitmap,
                        rect.bottom + tamExpandBitmap);

                canvas.drawCircle(dest.centerX(), dest.centerY(), dest.width() * 0.6F, paintFillRadius);

                canvas.drawBitmap(bmpRotateRight, src, dest, null);

            }  else {

                canvas.drawRect(rect, paintFill);
                canvas.drawRect(rect, paint);

            }

        }

    }

    /**
     * The canvas is rotated about the object's center so the bitmap spins in place. The save and
     * restore keep that rotation from affecting later drawing.
     */
    public void drawCartoon(Canvas canvas) {

        int right = (int) (state.position.x + state.getWidth());

        int bottom = (int) (state.position.y + state.getHeight());

        int top = (int) state.position.y;

        int left = (int) state.position.x;

        canvas.save();

        if (state != null && state.bmp != null) {

            canvas.rotate(state.rotate, (right + left) / 2, (bottom + top) / 2);

            if (state.firstDraw) {

                state.firstDraw = false;

                // dimensiona cartoon

                state.scaleX = (float) canvas.getWidth() / state.bmp.getWidth() * 0.3F;

                state.scaleY = state.scaleX;

                state.position.x = (canvas.getWidth() / 2F) - state.getWidth() /2F;

                state.position.y = (canvas.getHeight() / 2F) - state.getHeight() /2F;


            }

            Matrix matrix = new Matrix();

            // Scaling comes before the translation so the offset itself is not scaled.
            matrix.postScale(state.scaleX , state.scaleY);

            matrix.postTranslate(state.position.x, state.position.y);

            canvas.drawBitmap(state.bmp, matrix ,null);

            try {

                canvas.restore();

            } catch (IllegalStateException ie) {

                ie.printStackTrace();

            }

        }

    }

    /**
     * Stretches the frame over the whole canvas with an independent factor per axis, ignoring
     * position and rotation. Example: a 1000x1000 frame on a 1080x1920 canvas gets 1.08 by 1.92.
     */
    public void drawMoldura(Canvas canvas) {

        if (state != null && state.bmp != null) {

            float scaleX = (float) canvas.getWidth() / state.bmp.getWidth();

            float scaleY = (float) canvas.getHeight() / state.bmp.getHeight();

            Matrix matrix = new Matrix();

            matrix.setScale(scaleX, scaleY);

            canvas.drawBitmap(state.bmp, matrix ,null);

        }

    }

    /**
     * When the object is rotated, the touch point is first passed to MathUtil.rotate with the
     * object's center and the angle in radians. Undoing the translation and the scale then gives a
     * bitmap pixel. Example: at position (100,100) with scale 0.5, a touch at (150,120) maps to
     * pixel (100,40).
     */
    public int intersects(float x, float y) {

        if (state.rotate != 0) {

            // rotate

            Point check = new Point((int) x, (int) y);

            Point origin = state.getCenterPoint();

            Point retorno = MathUtil.rotate(origin, check, Math.toRadians(state.rotate));

            x = retorno.x;

            y = retorno.y;

        }

        float tx = state.position.x;

        float ty = state.position.y;

        float scaleX = state.scaleX;

        float scaleY = state.scaleY;

        Bitmap bmp = state.bmp;

        int pX = (int) ((x - tx) / scaleX);

        int pY = (int) ((y - ty) / scaleY);

        float nw = bmp.getWidth() * scaleX;

        float nh = bmp.getHeight() * scaleY;

        // Objects shown at 70 px or less on both sides count as hit within 40 bitmap pixels of
        // their bottom-right corner, whatever the alpha there.
        if (nw <= 70 && nh <= 70 && Math.abs(pX - bmp.getWidth()) <= 40 && Math.abs(pY - bmp.getHeight()) <= 40) {

            return INTERCEPT_COLOR;

        }

        // Strict comparisons leave out row 0 and column 0. A pixel value of 0 is fully
        // transparent, so the touch passes through the opaque-shape test.
        if ((pX > 0) && (pX < bmp.getWidth()) && (pY > 0) && (pY < bmp.getHeight())) {
            if (bmp.getPixel(pX, pY) == 0x00000000) {

                return INTERCEPT_ALPHA;

            }

            return INTERCEPT_COLOR;

        }

        return -1;
    }

    /**
     * The handle half-size r is the smaller of 5dp and a tenth of the shorter side. Corner handles
     * sit diagonally r outside the corners, and edge handles sit r outside the midpoints. Example:
     * bounds of 200x100 with oneDp 3 give r = min(15, 10) = 10, so the top-left handle is centered
     * at (left-10, top-10).
     */
    private List<Rect> generateEightRects() {

        int left = (int) state.position.x;

        int right = (int) (left + state.getWidth());

        int top = (int) state.position.y;

        int bottom = (int) (state.position.y + state.getHeight());

        float w = Math.abs(Math.max(right, left) - Math.min(right, left));

        float h = Math.abs(Math.max(bottom, top) - Math.min(bottom, top));

        float z = Math.min(w / 10, h / 10);

        int r = (int) Math.min((5 * oneDp), z);

        List<Rect> listRect = new ArrayList<Rect>();

        // [0] top left
        // [1] top
        // [2] top right
        // [7] left
        // [3] right
        // [4] bottom right
        // [5] bottom
        // [6] bottom left

        listRect.add(rectFromPoint((left - r), (top - r), r));

        int centerX = (left + right) /2;

        int centerY = (top + bottom) /2;

        listRect.add(rectFromPoint(centerX, (top - r), r));

        int x = right + r;

        listRect.add(rectFromPoint(x, (top - r), r));

        listRect.add(rectFromPoint(x, centerY, r));

        int y = bottom + r;

        listRect.add(rectFromPoint(x, y, r));

        listRect.add(rectFromPoint(centerX, y, r));

        listRect.add(rectFromPoint((left - r), y, r));

        listRect.add(rectFromPoint((left - r), centerY, r));

        return listRect;

    }

    /**
     * Builds a square of side 2r centered on (x, y).
     */
    private Rect rectFromPoint(int x, int y, int r) {

        return new Rect((x - r), (y - r), (x + r), (y + r));

    }

    public int getIntersectedRect(int x, int y) {

        final List<Rect> rects = generateEightRects();

        // A touch counts only within twice a handle's width of its center, that is within 4r.
        // Example: with r = 10 that is 40 px.
        int maxDist = (rects.get(0).right - rects.get(0).left) * 2;

        double nearestDist = Double.MAX_VALUE;

        int rect = -1;

        for (int i = 0; i < rects.size(); i++) {

            Rect rectBound = rects.get(i);

            double dist = MathUtil.distance(rectBound.centerX(), rectBound.centerY(), x, y);

            // Strict comparison keeps the lower index when two handles are equally near. The
            // method returns -1 if no handle is in range.
            if (dist < maxDist && dist < nearestDist) {

                nearestDist = dist;

                rect = i;

            }

        }

        return rect;

    }

    /**
     * The rotate corners 0 and 2 have no case here, so holding them changes neither size nor
     * position. The right and bottom handles set the scale so that edge lands under the finger.
     * The top and left handles move the origin by the finger minus the stored grab offset.
     */
    private void actionMoveResizeRect(int indexRect, float x, float y) {

        int diffx = (int) (x - state.touchPoint.x);
        int diffy = (int) (y - state.touchPoint.y);

        switch (indexRect) {

            case RECT_SUPERIOR_CENTRO: // top

                increaseTop(diffy);

                break;

            case RECT_CENTRO_DIREITA: // right

                increaseRight(x);

                break;

            case RECT_INFERIOR_DIREITA: // bottom right

                increaseBottom(y);
                increaseRight(x);

                break;

            case RECT_INFERIOR_CENTRO: // bottom

                increaseBottom(y);

                break;

            case RECT_INFERIOR_ESQUERDO: // bottom left

                increaseBottom(y);
                increaseLeft(diffx);

                break;

            case RECT_CENTRO_ESQUERDO: // left

                increaseLeft(diffx);

                break;

        }

    }

    private void increaseBottom(float y) {

        // Example: with the top at 100 and a bitmap 200 px high, a finger at y = 400 gives scaleY
        // = 1.5.
        float diffy = y - state.position.y;

        diffy /= state.bmp.getHeight();

        state.scaleY = diffy;

    }

    private void increaseRight(float x) {

        float diffx = x - state.position.x;

        diffx /= state.bmp.getWidth();

        state.scaleX = diffx;

    }

    private void increaseTop(int diffy) {

        // The bottom is read before the top moves, so it stays fixed. Example: a bottom of 400, a
        // new top of 150 and a height of 200 give scaleY = 1.25.
        float last = state.getBottom();

        state.position.y = diffy;

        float current = last - state.position.y;

        float finalScale = current / state.bmp.getHeight();

        state.scaleY = finalScale;

    }

    private void increaseLeft(int diffx) {

        // The right edge is read before the left moves, so it stays fixed while the width follows
        // the finger.
        float last = state.getRight();

        state.position.x = diffx;

        float current = last - state.position.x;

        float finalScale = current / state.bmp.getWidth();

        state.scaleX = finalScale;

    }

}
