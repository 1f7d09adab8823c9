/*
 * Robolectric tests of a drawn accessory's hit testing, handle picking, rotation and resizing,
 * plus MathUtil's outline sampling. setUp draws once so the accessory takes the placement in the
 * class comment, and every test starts from it. Native graphics mode gives real pixel reads, which
 * the colour and transparency checks need. As the tests use them, handle 1 is top, 7 is left, 4 is
 * bottom right, and 2 and 0 rotate.
 */
package br.com.elmera.aplicativo.cartoon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * A 100x50 accessory, its left fifth transparent, first drawn on a 1000x1000 canvas: scaled 3
 * times to 300x150 and centred, at (350, 425)-(650, 575), with handles of half-size 5.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CartoonTest {

    private Cartoon cartoon;

    @Before
    public void setUp() {
        Bitmap bmp = Bitmap.createBitmap( 100 , 50 , Bitmap.Config.ARGB_8888 );
        bmp.eraseColor( Color.RED );
        for (int x = 0; x < 20; x++) {
            for (int y = 0; y < 50; y++) {
                bmp.setPixel( x , y , Color.TRANSPARENT );
            }
        }
        cartoon = new Cartoon( Cartoon.Type.ACESSORIO , "a.png" );
        cartoon.setBitmap( bmp );
        // One dp equals one pixel, so handle sizes come out in plain pixels.
        cartoon.oneDp = 1;
        // The first draw fits the 100x50 bitmap to the canvas at scale 3, giving 300x150 centred
        // at (350,425)-(650,575).
        cartoon.drawCartoon( new Canvas( Bitmap.createBitmap( 1000 , 1000 , Bitmap.Config.ARGB_8888 ) ) );
    }

    @Test
    public void intersects_tellsColourTransparentAndOutside() {
        // (600,500) maps to bitmap column (600-350)/3 = 83, a red pixel. (370,500) maps to column
        // 6, inside the transparent first 20. (500,400) is above the top at 425, and (660,500) is
        // right of 650.
        assertEquals( Cartoon.INTERCEPT_COLOR , cartoon.intersects( 600 , 500 ) );
        assertEquals( Cartoon.INTERCEPT_ALPHA , cartoon.intersects( 370 , 500 ) );
        assertEquals( -1 , cartoon.intersects( 500 , 400 ) );
        assertEquals( -1 , cartoon.intersects( 660 , 500 ) );
    }

    @Test
    public void handles_nearestWithinReach() {
        // (655,580) is 5 past the corner (650,575), so handle 4. (500,418) is 7 above the top
        // middle, so handle 1. (345,500) is 5 left of the left middle, so handle 7. The centre is
        // far from every handle, and (700,620) is out of reach of the nearest corner.
        assertEquals( 4 , cartoon.getIntersectedRect( 655 , 580 ) );
        assertEquals( 1 , cartoon.getIntersectedRect( 500 , 418 ) );
        assertEquals( 7 , cartoon.getIntersectedRect( 345 , 500 ) );
        assertEquals( -1 , cartoon.getIntersectedRect( 500 , 500 ) );
        assertEquals( -1 , cartoon.getIntersectedRect( 700 , 620 ) );
    }

    /** Handle 2 turns clockwise and 0 back, a degree a call; intersects follows the turn. */
    @Test
    public void rotateHold_turnsOneDegreeEachWayAndOnlyOnRotateHandles() {
        cartoon.setInterceptedRect( 4 );
        // Both a resize handle and no handle refuse to rotate and return false.
        assertFalse( cartoon.executeRotateHold() );
        cartoon.setInterceptedRect( -1 );
        assertFalse( cartoon.executeRotateHold() );

        cartoon.setInterceptedRect( 2 );
        // After 90 one-degree turns, the 300x150 box stands 150 wide and 300 tall about (500,500),
        // spanning x 425 to 575 and y 350 to 650.
        for (int i = 0; i < 90; i++) {
            assertTrue( cartoon.executeRotateHold() );
        }
        // Upright now: (500, 600) lies on it, (640, 500) no longer does.
        assertEquals( Cartoon.INTERCEPT_COLOR , cartoon.intersects( 500 , 600 ) );
        assertEquals( -1 , cartoon.intersects( 640 , 500 ) );

        // Handle 0 undoes the 90 degrees, so the box is wide again and its span returns to y 425
        // to 575.
        cartoon.setInterceptedRect( 0 );
        for (int i = 0; i < 90; i++) {
            assertTrue( cartoon.executeRotateHold() );
        }
        assertEquals( -1 , cartoon.intersects( 500 , 600 ) );
        assertEquals( Cartoon.INTERCEPT_COLOR , cartoon.intersects( 640 , 500 ) );
    }

    /** A long edge gets several points, each on the outline. */
    @Test
    public void pontosReduzidos_followTheOutline() {
        // A 40x10 rectangle with step 10 splits each edge into 10-pixel pieces: 4 points on each
        // long edge and 1 on each short one, 10 in all, starting after the first corner and ending
        // back on it.
        Point[] pontos = MathUtil.obterPontosReduzidos( new Point[]{ new Point( 0 , 0 ) , new Point( 40 , 0 ) , new Point( 40 , 10 ) , new Point( 0 , 10 ) } , 10 );
        assertArrayEquals( new Point[]{ new Point( 10 , 0 ) , new Point( 20 , 0 ) , new Point( 30 , 0 ) , new Point( 40 , 0 ) , new Point( 40 , 10 ) ,
                new Point( 30 , 10 ) , new Point( 20 , 10 ) , new Point( 10 , 10 ) , new Point( 0 , 10 ) , new Point( 0 , 0 ) } , pontos );
    }

    /** Left and top handles move that edge with the finger and keep the opposite one in place. */
    @Test
    public void resize_leftAndTopKeepOppositeEdge() {
        // Dragging handle 7 100 pixels left widens the box leftward, so 340 now hits colour past
        // the transparent strip. The right edge stays at 650: 645 hits and 655 misses.
        cartoon.setInterceptedRect( 7 );
        cartoon.actionDown( 345 , 500 );
        cartoon.actionMove( 245 , 500 );
        assertEquals( Cartoon.INTERCEPT_COLOR , cartoon.intersects( 340 , 500 ) );
        assertEquals( Cartoon.INTERCEPT_COLOR , cartoon.intersects( 645 , 500 ) );
        assertEquals( -1 , cartoon.intersects( 655 , 500 ) );

        // Dragging handle 1 100 pixels up moves the top above 330, while the bottom stays at 575:
        // 570 hits and 580 misses.
        cartoon.setInterceptedRect( 1 );
        cartoon.actionDown( 500 , 420 );
        cartoon.actionMove( 500 , 320 );
        assertEquals( Cartoon.INTERCEPT_COLOR , cartoon.intersects( 500 , 330 ) );
        assertEquals( Cartoon.INTERCEPT_COLOR , cartoon.intersects( 500 , 570 ) );
        assertEquals( -1 , cartoon.intersects( 500 , 580 ) );
    }
}
