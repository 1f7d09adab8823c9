/*
 * Turns two-finger touch events and zoom-button steps into a running scale factor and a drawing
 * translation, and tells an IFZoomControl which controls to enable. onTouchEvent records the pinch
 * focus through actionDown on the first two-pointer move after ACTION_DOWN. Later moves multiply
 * currentScale by each change in finger spacing. getTranslatePoint derives the offset from the
 * focus points and adds the pan from xTranslate and yTranslate. It updates lastScale and
 * lastTranslation, so each call consumes the scale change made since the previous call.
 */
package br.com.elmera.aplicativo.gesture;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.MotionEvent;

/**
 * Classe principal para tratar o gesto de movimento na tela.
 */
public class ScaleGesture {
    /**
     * Tipode Escala
     */
    public enum SCALE_TYPE {
        NONE, ZOOM_EQUAL, ZOOM_MORE, ZOOM_LESS,
    }

    private SCALE_TYPE lastScaleType = SCALE_TYPE.NONE;

    /**
     * Ultimo Tipo de escala
     */
    public SCALE_TYPE getLastScaleType() {
        return lastScaleType;
    }

    /**
     * Altera a escala minima para visualizacao
     */
    public void setMinScale(float minScale) {
        this.minScale = minScale;
    }

    /**
     * Define o objeto que implementa a interface de Controle de Zoom
     */
    public void setZoomControl(IFZoomControl zoomControl) {
        this.zoomControl = zoomControl;
    }

    private IFZoomControl zoomControl;
    /**
     * True until the first two-finger move of a pinch; ACTION_UP sets it back so the next pinch
     * measures its starting spacing again.
     */
    private boolean firstEvent = true;
    /**
     * Set by actionDown once two pointers are seen and cleared on ACTION_UP; while it is set,
     * two-pointer moves are read as pinch steps.
     */
    private boolean scaleBegin = false;
    private double lastZooming = 1;
    private PointF postTranslation = new PointF(0, 0);

    /**
     * Screen midpoint of the first pinch, or middlePoint after a button zoom; while it is null,
     * getTranslatePoint returns (0, 0).
     */
    private PointF firstFocus = null;
    private PointF secondFocus = null;
    private PointF middlePoint = new PointF(0, 0);
    private float lastScale = 1;
    private float currentScale = 1;
    /**
     * Scale at or below which a pinch or zoomLess resets everything through zoomOriginal; it is
     * also the point the ZOOM_LESS translation shrinks toward.
     */
    private float minScale = 0.2f;
    private float AJUSTE_ZOOM_OUT = 0.001f;
    private float SCALE_STEP = 0.2f;

    public void setMiddlePoint(int x, int y) {
        middlePoint.x = x;
        middlePoint.y = y;
    }

    public PointF getFirstFocus() {
        return firstFocus;
    }

    public PointF getSecondFocus() {
        return secondFocus;
    }

    public void zoomMore() {
        lastScale = currentScale;
        currentScale += SCALE_STEP;
        // The same PointF object is assigned, so later setMiddlePoint calls also move firstFocus.
        if (firstFocus == null)
            firstFocus = middlePoint;
    }

    public void zoomLess() {
        lastScale = currentScale;
        currentScale -= SCALE_STEP;
        getTranslatePoint();
        if (currentScale <= minScale) {
            zoomOriginal();
        }

        if (firstFocus == null)
            firstFocus = middlePoint;
    }

    /**
     * Resets to scale 1 and drops both translations; the focus points are kept, so a later zoom
     * still uses them.
     */
    public void zoomOriginal() {
        currentScale = 1;
        lastScale = 1;
        lastTranslation = new PointF(0, 0);
        postTranslation = new PointF(0, 0);
    }

    public void requestUpdateState(RectF rectF, int width, int height) {
        if (zoomControl != null) {
            if (currentScale == 1) {
                zoomControl.moveDownUpdate(false);
                zoomControl.moveLeftUpdate(false);
                zoomControl.moveRightUpdate(false);
                zoomControl.moveUpUpdate(false);
                zoomControl.translatePanelVisible(false);
                zoomControl.zoomMore(true);
                zoomControl.zoomLess(false);
            } else {
                //Our direction... Cube at left
                //Left.             -> Negative
                //Right.            -> Positive
                //Top.              -> Negative
                //Bottom            -> Positive

                if (rectF.right < width) {
                    //DOES NOT HAVE ANYMORE NEGATIVE TRANSLATE...
                    zoomControl.moveLeftUpdate(false);
                } else {
                    zoomControl.moveLeftUpdate(true);
                }
                // Each move control stays on while the drawn rectangle still reaches past that
                // screen edge: up needs bottom at or past height, right needs left at or before 0,
                // and down needs top at or before 0.
                if (rectF.bottom >= height) {
                    //YES, HAVE POSITIVE TRANSLATE
                    zoomControl.moveUpUpdate(true);
                } else {
                    zoomControl.moveUpUpdate(false);
                }
                if (rectF.left > 0) {
                    zoomControl.moveRightUpdate(false);
                } else {
                    //YES, HAVE NEGATIVE TRANSLATE
                    zoomControl.moveRightUpdate(true);
                }

                if (rectF.top > 0) {
                    zoomControl.moveDownUpdate(false);
                } else {
                    //YES, HAVE POSITIVE TRANSLATE
                    zoomControl.moveDownUpdate(true);
                }

                zoomControl.translatePanelVisible(true);
                zoomControl.zoomMore(true);
                zoomControl.zoomLess(true);
            }

        }
    }

    private PointF lastTranslation = new PointF(0, 0);

    public PointF getTranslatePoint() {
        if (firstFocus == null)
            return new PointF(0, 0);

        // Shrinks both stored translations by the share of the remaining way to minScale that this
        // step covered. With lastScale 1.0, currentScale 0.8 and minScale 0.2, d = 0.2 / 0.8 =
        // 0.25, so an x of -100 becomes -75; at minScale they reach 0.
        if (lastScaleType == SCALE_TYPE.ZOOM_LESS) {
            float a = (lastScale - minScale);
            float b = (lastScale - currentScale);
            float c = a / b;
            float d = 1 / (c);

            lastTranslation.x = lastTranslation.x - (lastTranslation.x * d);
            lastTranslation.y = lastTranslation.y - (lastTranslation.y * d);

            postTranslation.x = postTranslation.x - (postTranslation.x * d);
            postTranslation.y = postTranslation.y - (postTranslation.y * d);

            // If the ratio is undefined, for example 0 / 0 when lastScale, currentScale and
            // minScale are all equal, the translations become NaN and are reset to 0 instead.
            if (Float.isNaN(lastTranslation.x) || Float.isNaN(lastTranslation.y)) {
                System.out.println("ScaleCropGesture.getTranslatePoint evitando lastTranslation transformar translate em NAN " + a);
                lastTranslation.x = 0;
                lastTranslation.y = 0;
            }
            if (Float.isNaN(postTranslation.x) || Float.isNaN(postTranslation.y)) {
                System.out.println("ScaleCropGesture.getTranslatePoint evitando postTranslation transformar translate em NAN " + a);
                postTranslation.x = 0;
                postTranslation.y = 0;
            }
            lastScale = currentScale;

            return new PointF(lastTranslation.x + postTranslation.x, lastTranslation.y + postTranslation.y);
        }

        PointF translate = new PointF(0, 0);

        // Adds only the change since lastScale, taken around the newer focus: a focus x of 100 and
        // a scale going from 1.0 to 1.05 give stepFactor 1.05 and add 100 - 105 = -5.
        if (secondFocus != null) {
            translate.x = lastTranslation.x;
            translate.y = lastTranslation.y;

            float stepFactor = (currentScale - lastScale) + 1;

            float scaledX = secondFocus.x * stepFactor;
            float scaledY = secondFocus.y * stepFactor;

            translate.x += secondFocus.x - scaledX;
            translate.y += secondFocus.y - scaledY;

        } else {
            // With one focus the whole translation is recomputed so that focus * currentScale +
            // translate stays at focus: an x of 100 at scale 1.5 gives -50.
            float scaledX = firstFocus.x * currentScale;
            float scaledY = firstFocus.y * currentScale;
            translate.x = firstFocus.x - scaledX;
            translate.y = firstFocus.y - scaledY;
        }
        lastTranslation = new PointF(translate.x, translate.y);
        lastScale = currentScale;
        return new PointF(lastTranslation.x + postTranslation.x, lastTranslation.y + postTranslation.y);
    }

    private boolean actionDownRequested = false;

    /**
     * Ao perceber o gesto de pressionar para baixo o dedo na tela,
     * armazena-se o foco a partir do primeiro gesto Down
     */
    private void actionDown(MotionEvent event) {
        scaleBegin = true;
        // Midpoint of pointers 0 and 1; getTouchEvent calls this only when more than one pointer
        // is down.
        float x = ((event.getX(1) + event.getX(0)) / 2);
        float y = ((event.getY(1) + event.getY(0)) / 2);
        if (firstFocus == null) {
            firstFocus = new PointF(x, y);
        } else {
            if (secondFocus != null) {
                firstFocus = secondFocus;
            }
            PointF currT = getTranslatePoint();
            // Converts the screen midpoint to content coordinates using the current offset: an
            // offset x of -50, a midpoint of 100 and a scale of 1.5 give (50 + 100) / 1.5 = 100.
            x = (Math.abs(currT.x) + x) / currentScale;
            y = (Math.abs(currT.y) + y) / currentScale;
            secondFocus = new PointF(x, y);
        }
    }

    public SCALE_TYPE onTouchEvent(MotionEvent event) {
        lastScaleType = getTouchEvent(event);
        return lastScaleType;
    }

    private SCALE_TYPE getTouchEvent(MotionEvent event) {

        // ACTION_DOWN reports only the first finger, so the focus is taken later, on the first
        // move that has a second pointer.
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            actionDownRequested = true;
        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            if (!scaleBegin && event.getPointerCount() > 1) {
                if (actionDownRequested) {
                    System.out.println("ScaleCropGesture.onTouchEvent tratando action_dowm");
                    actionDown(event);
                    actionDownRequested = false;
                }
                return SCALE_TYPE.ZOOM_EQUAL;
            } else if (scaleBegin && event.getPointerCount() != 2) {
                // Once a pinch has begun, moves with one pointer or with three or more pointers
                // change nothing.
                return SCALE_TYPE.ZOOM_EQUAL;
            } else if (scaleBegin && event.getPointerCount() == 2) {
                // The first two-finger move of a pinch reports no change and computes no ratio; it
                // keeps the finger spacing for the next move.
                if (firstEvent) {
                    firstEvent = false;
                    distBetweenFingers = spacing(event);
                    return SCALE_TYPE.ZOOM_EQUAL;
                }

                double lastDistance = distBetweenFingers;
                distBetweenFingers = spacing(event);
                // A spacing of 200 followed by 210 gives 1.05, so currentScale grows by 5% and
                // ZOOM_MORE is returned.
                lastZooming = distBetweenFingers / lastDistance;
                currentScale *= getParcialScaleFactor();
                if (currentScale <= minScale) {
                    zoomOriginal();
                    return SCALE_TYPE.NONE;
                }
                if (lastDistance < distBetweenFingers) {
                    return SCALE_TYPE.ZOOM_MORE;
                }

                return SCALE_TYPE.ZOOM_LESS;
            }
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            // Ending the pinch lets the next two-finger move call actionDown again and measure a
            // fresh starting spacing.
            if (scaleBegin) {
                scaleBegin = false;
                firstEvent = true;
                return SCALE_TYPE.NONE;
            }
        }
        return SCALE_TYPE.NONE;
    }

    private double distBetweenFingers;//distancia entre os dedos no ultimo evento de movimento

    /**
     * Distancia em pixels entre dois dedos.
     */
    private double spacing(MotionEvent event) {
        double x = event.getX(1) - event.getX(0);
        double y = event.getY(1) - event.getY(0);
        return Math.sqrt(x * x + y * y);
    }

    /**
     * Recebe a proporcao deste ultimo zoom
     */
    public double getParcialScaleFactor() {
        // Ratios outside (0.9, 1.1] count as 1, so a single jump such as 1.3 leaves the scale
        // unchanged while 1.05 is applied.
        return (((lastZooming > 0.9f && lastZooming <= 1.1f)) ? lastZooming : 1);
    }

    /**
     * Fator de escala da escala
     */
    public float getTotalScaleFactor() {
        return currentScale;
    }

    /**
     * Translada o eixo X para o post Translate
     */
    public void xTranslate(int trans) {
        // Pan offsets accumulate in postTranslation, which getTranslatePoint adds to its result
        // and which the ZOOM_LESS branch shrinks toward 0.
        postTranslation.x += trans;
    }

    /**
     * Translada o eixo Y para o post Translate
     */
    public void yTranslate(int trans) {
        postTranslation.y += trans;
    }
}
