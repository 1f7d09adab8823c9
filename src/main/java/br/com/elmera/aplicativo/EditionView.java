package br.com.elmera.aplicativo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import br.com.elmera.aplicativo.cartoon.Cartoon;
import br.com.elmera.aplicativo.gesture.IFZoomControl;
import br.com.elmera.aplicativo.gesture.ScaleGesture;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The picture being composed: the photo filling the view, the frame stretched over it and the
 * accessories on top. The whole picture is zoomed and panned through ScaleGesture; touches are
 * mapped back to picture coordinates before they reach the cartoons.
 */
public class EditionView extends View {

    private static final long ROTATE_HOLD_DELAY = 30;

    private Bitmap photo;

    private Cartoon moldura;

    private final List<Cartoon> acessorios = new ArrayList<>();

    private Cartoon selected;

    private final ScaleGesture scaleGesture = new ScaleGesture();

    private PointF translate = new PointF( 0 , 0 );

    private boolean pinching = false;

    private final float oneDp;

    private final Paint paintDash = new Paint();

    /**
     * Turns the selected cartoon one degree a step while a rotate handle is held.
     */
    private final Runnable rotateHold = new Runnable() {
        @Override
        public void run() {
            if (selected != null && selected.executeRotateHold()) {
                invalidate();
                postDelayed( this , ROTATE_HOLD_DELAY );
            }
        }
    };

    public EditionView( Context context , AttributeSet attrs ) {
        super( context , attrs );
        oneDp = getResources().getDisplayMetrics().density;

        paintDash.setStyle( Paint.Style.STROKE );
        paintDash.setColor( Color.WHITE );
        paintDash.setStrokeWidth( oneDp );
        paintDash.setPathEffect( new DashPathEffect( new float[]{ 5 * oneDp , 5 * oneDp } , 0 ) );
    }

    public void setZoomControl( IFZoomControl zoomControl ) {
        scaleGesture.setZoomControl( zoomControl );
        updateZoomState();
    }

    /**
     * Loads the photo scaled to the view and upright.
     */
    public void setPhoto( String path ) {
        photo = Util.loadSample( path , getWidth() , getHeight() );
        invalidate();
    }

    /**
     * A frame replaces the previous one; an accessory is added, as a new piece, and selected.
     */
    public void addCartoon( Cartoon modelo ) {
        Cartoon cartoon = new Cartoon( modelo.tipo , modelo.filePath );
        cartoon.setBitmap( BitmapFactory.decodeFile( modelo.filePath ) );
        cartoon.oneDp = oneDp;

        if (cartoon.tipo == Cartoon.Type.MOLDURA) {
            if (moldura != null) {
                moldura.destroy();
            }
            moldura = cartoon;
        } else {
            acessorios.add( cartoon );
            selected = cartoon;
        }
        invalidate();
    }

    public void zoomMore() {
        scaleGesture.setMiddlePoint( getWidth() / 2 , getHeight() / 2 );
        scaleGesture.zoomMore();
        updateZoomState();
    }

    public void zoomLess() {
        scaleGesture.setMiddlePoint( getWidth() / 2 , getHeight() / 2 );
        scaleGesture.zoomLess();
        updateZoomState();
    }

    public void pan( int x , int y ) {
        scaleGesture.xTranslate( x );
        scaleGesture.yTranslate( y );
        updateZoomState();
    }

    private void updateZoomState() {
        // Back at scale 1 the pan controls are gone, so the picture is shown whole again.
        if (scaleGesture.getTotalScaleFactor() == 1) {
            scaleGesture.zoomOriginal();
        }
        translate = scaleGesture.getTranslatePoint();
        float scale = scaleGesture.getTotalScaleFactor();
        RectF rect = new RectF( translate.x , translate.y ,
                translate.x + getWidth() * scale , translate.y + getHeight() * scale );
        scaleGesture.requestUpdateState( rect , getWidth() , getHeight() );
        invalidate();
    }

    @Override
    protected void onDraw( Canvas canvas ) {
        super.onDraw( canvas );

        canvas.save();
        canvas.translate( translate.x , translate.y );
        float scale = scaleGesture.getTotalScaleFactor();
        canvas.scale( scale , scale );
        drawPicture( canvas , true );
        canvas.restore();
    }

    /**
     * The selection marks are drawn only on screen, never in the saved file.
     */
    private void drawPicture( Canvas canvas , boolean withSelection ) {
        if (photo != null) {
            // Centre crop: the photo covers the whole picture, keeping its proportions.
            float s = Math.max( (float) canvas.getWidth() / photo.getWidth() , (float) canvas.getHeight() / photo.getHeight() );
            Matrix matrix = new Matrix();
            matrix.postScale( s , s );
            matrix.postTranslate( (canvas.getWidth() - photo.getWidth() * s) / 2 , (canvas.getHeight() - photo.getHeight() * s) / 2 );
            canvas.drawBitmap( photo , matrix , null );
        }
        if (moldura != null) {
            moldura.drawMoldura( canvas );
        }
        for (Cartoon cartoon : acessorios) {
            cartoon.drawCartoon( canvas );
        }
        if (withSelection && selected != null) {
            selected.drawSelected( canvas , paintDash , (int) oneDp );
            selected.drawActions( getContext() , canvas );
        }
    }

    /**
     * Draws the picture as composed, without selection marks, into a JPEG in the gallery folder.
     */
    public File saveToFile() throws IOException {
        Bitmap bitmap = Bitmap.createBitmap( getWidth() , getHeight() , Bitmap.Config.ARGB_8888 );
        drawPicture( new Canvas( bitmap ) , false );

        File file = new Util().generateFile();
        FileOutputStream out = new FileOutputStream( file );
        try {
            bitmap.compress( Bitmap.CompressFormat.JPEG , 90 , out );
        } finally {
            out.close();
            bitmap.recycle();
        }
        System.out.println( "EditionView.saveToFile " + file.getAbsolutePath() );
        return file;
    }

    @Override
    public boolean onTouchEvent( MotionEvent event ) {
        ScaleGesture.SCALE_TYPE tipo = scaleGesture.onTouchEvent( event );

        // A second finger turns the gesture into a pinch until every finger is up.
        if (event.getPointerCount() > 1 && !pinching) {
            pinching = true;
            stopHold();
        }
        if (pinching) {
            if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                pinching = false;
            }
            if (tipo != ScaleGesture.SCALE_TYPE.ZOOM_EQUAL) {
                updateZoomState();
            }
            return true;
        }

        // Screen to picture coordinates: the inverse of onDraw's translate and scale.
        float scale = scaleGesture.getTotalScaleFactor();
        float x = (event.getX() - translate.x) / scale;
        float y = (event.getY() - translate.y) / scale;

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                int handle = selected == null ? -1 : selected.getIntersectedRect( (int) x , (int) y );
                if (handle == -1) {
                    selected = null;
                    // The topmost accessory under the finger wins.
                    for (int i = acessorios.size() - 1; i >= 0; i--) {
                        if (acessorios.get( i ).intersects( x , y ) == Cartoon.INTERCEPT_COLOR) {
                            selected = acessorios.get( i );
                            break;
                        }
                    }
                }
                if (selected != null) {
                    selected.setInterceptedRect( handle );
                    selected.actionDown( x , y );
                    post( rotateHold );
                }
                invalidate();
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                if (selected != null) {
                    selected.actionMove( x , y );
                    invalidate();
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                stopHold();
                break;
            }
        }
        return true;
    }

    private void stopHold() {
        removeCallbacks( rotateHold );
        if (selected != null) {
            selected.setInterceptedRect( -1 );
        }
    }
}
