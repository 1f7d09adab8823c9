/*
 * Tests ScaleGesture under Robolectric by feeding it synthetic MotionEvents and checking the
 * returned scale type, the accumulated scale factor and the translation point. One test drives
 * two-finger pinch moves. The other drives the zoom buttons, panning and the minimum scale.
 */
package br.com.elmera.aplicativo.gesture;

import static org.junit.Assert.assertEquals;

import android.graphics.PointF;
import android.view.MotionEvent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScaleGestureTest {

    private final ScaleGesture gesture = new ScaleGesture();

    /**
     * Builds one event with quantos pointers on y = 100, starting at x = 200 and spaced distancia
     * apart, so two fingers are exactly distancia apart. The result is whatever the shared gesture
     * returns for that event.
     */
    private ScaleGesture.SCALE_TYPE dedos( int acao , int quantos , float distancia ) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[quantos];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[quantos];
        for (int i = 0; i < quantos; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 200 + i * distancia;
            coords[i].y = 100;
        }
        return gesture.onTouchEvent( MotionEvent.obtain( 0 , 0 , acao , quantos , props , coords , 0 , 0 , 1 , 1 , 0 , 0 , 0 , 0 ) );
    }

    /** Each step scales by the change in finger distance; a jump over 10% counts as no change. */
    @Test
    public void pinch_scalesBySmallStepsOnly() {
        dedos( MotionEvent.ACTION_DOWN , 1 , 0 );
        assertEquals( ScaleGesture.SCALE_TYPE.ZOOM_EQUAL , dedos( MotionEvent.ACTION_MOVE , 2 , 100 ) );
        assertEquals( ScaleGesture.SCALE_TYPE.ZOOM_EQUAL , dedos( MotionEvent.ACTION_MOVE , 2 , 100 ) );
        dedos( MotionEvent.ACTION_MOVE , 2 , 100 );
        assertEquals( 1f , gesture.getTotalScaleFactor() , 0.0001f );

        // A spread of 105 against 100 is a ratio of 1.05, so the total scale becomes 1.05.
        assertEquals( ScaleGesture.SCALE_TYPE.ZOOM_MORE , dedos( MotionEvent.ACTION_MOVE , 2 , 105 ) );
        assertEquals( 1.05f , gesture.getTotalScaleFactor() , 0.0001f );
        // A spread of 150 against 105 is about 1.43, more than a 10% step, so the total stays at
        // 1.05 even though ZOOM_MORE is still reported.
        assertEquals( ScaleGesture.SCALE_TYPE.ZOOM_MORE , dedos( MotionEvent.ACTION_MOVE , 2 , 150 ) );
        assertEquals( 1.05f , gesture.getTotalScaleFactor() , 0.0001f );
        // A spread of 142.5 against 150 is 0.95, so the total is 1.05 × 0.95 = 0.9975.
        assertEquals( ScaleGesture.SCALE_TYPE.ZOOM_LESS , dedos( MotionEvent.ACTION_MOVE , 2 , 142.5f ) );
        assertEquals( 0.9975f , gesture.getTotalScaleFactor() , 0.0001f );
        assertEquals( 0f , gesture.getTranslatePoint().x , 0f );
        assertEquals( ScaleGesture.SCALE_TYPE.NONE , dedos( MotionEvent.ACTION_UP , 1 , 0 ) );
    }

    /** The zoom keeps the focus in place; panning adds to that; at the minimum all resets. */
    @Test
    public void zoomButtons_translateAboutMiddleAndResetAtMinimum() {
        gesture.setMiddlePoint( 100 , 50 );
        gesture.zoomMore();
        gesture.xTranslate( 5 );
        PointF translate = gesture.getTranslatePoint();
        assertEquals( 1.2f , gesture.getTotalScaleFactor() , 0.0001f );
        // Zooming to 1.2 about (100, 50) gives a shift of (−20, −10). The pan of 5 then brings x
        // to −15.
        assertEquals( -15f , translate.x , 0.001f );
        assertEquals( -10f , translate.y , 0.001f );

        // The minimum is raised to 1.1 while the scale is 1.2. After one zoomLess, the scale is
        // expected back at 1 and the translation at 0.
        gesture.setMinScale( 1.1f );
        gesture.zoomLess();
        assertEquals( 1f , gesture.getTotalScaleFactor() , 0f );
        assertEquals( 0f , gesture.getTranslatePoint().x , 0f );
    }
}
