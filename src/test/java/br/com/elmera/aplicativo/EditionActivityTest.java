/*
 * Robolectric tests, with native graphics, that drive EditionActivity the way a user does. Each
 * test opens the editor from MainActivity's first scenario and plays the camera app by writing a
 * two-coloured JPEG into the content URI it was given. It then reads pixels off the drawn view to
 * check the photo's orientation, the frames and accessories, touch editing, zoom and pan, and
 * saving. Colours match within 40 per channel, which allows for JPEG compression, and must be
 * fully opaque.
 */
package br.com.elmera.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditionActivityTest {

    /**
     * Colour of the photo's upper half once it is shown upright; FOTO_BAIXO is the lower half.
     */
    private static final int FOTO_CIMA = Color.GREEN;
    private static final int FOTO_BAIXO = Color.CYAN;

    private EditionActivity activity;
    private EditionView view;
    /**
     * View size after setup laid it out; every pixel position below is derived from these.
     */
    private int w;
    private int h;

    @Before
    public void setUp() throws Exception {
        // Providers and the scenario folder must exist before MainActivity lists the scenarios.
        Cenarios.iniciarFirebase();
        Cenarios.iniciarFileProvider();
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
        Cenarios.criarCenario( RuntimeEnvironment.getApplication() , "praia" , "Praia" );

        // Opened as the home screen opens it.
        MainActivity main = Robolectric.buildActivity( MainActivity.class ).setup().get();
        ((RecyclerView) main.findViewById( R.id.recycler_Cenarios )).getChildAt( 0 ).performClick();
        // The intent MainActivity started carries the scenario extra; setup runs onCreate with no
        // saved state, so the camera request is already pending.
        activity = Robolectric.buildActivity( EditionActivity.class , shadowOf( main ).getNextStartedActivity() ).setup().get();
        view = activity.findViewById( R.id.editionView );
        w = view.getWidth();
        h = view.getHeight();
    }

    /** The camera app's part: a portrait photo stored sideways (EXIF 6) or, with 3, a landscape one upside down, written to the output it was given. */
    private void tirarFoto( String orientacao ) throws Exception {
        // The editor's first started activity is the camera request made in onCreate.
        Intent camera = shadowOf( activity ).getNextStartedActivity();
        assertEquals( MediaStore.ACTION_IMAGE_CAPTURE , camera.getAction() );
        Uri saida = camera.getParcelableExtra( MediaStore.EXTRA_OUTPUT );
        assertEquals( "br.com.exemplo.aplicativo.provider" , saida.getAuthority() );

        // Built in a real file first so ExifInterface can set the orientation tag before the bytes
        // are copied.
        File jpeg = new File( activity.getCacheDir() , "camera.jpg" );
        // Landscape 300 by 200 with the left half FOTO_CIMA; EXIF 6 turns it a quarter clockwise,
        // so the left half ends on top of a portrait, and EXIF 3 turns it half round, so FOTO_CIMA
        // ends on the right.
        Bitmap deLado = Bitmap.createBitmap( 300 , 200 , Bitmap.Config.ARGB_8888 );
        new Canvas( deLado ).drawColor( FOTO_BAIXO );
        Canvas esquerda = new Canvas( deLado );
        esquerda.clipRect( 0 , 0 , 150 , 200 );
        esquerda.drawColor( FOTO_CIMA );
        OutputStream out = Files.newOutputStream( jpeg.toPath() );
        deLado.compress( Bitmap.CompressFormat.JPEG , 100 , out );
        out.close();
        ExifInterface exif = new ExifInterface( jpeg.getAbsolutePath() );
        exif.setAttribute( ExifInterface.TAG_ORIENTATION , orientacao );
        exif.saveAttributes();

        // Writing through the content resolver goes via the FileProvider into the file the
        // activity kept.
        OutputStream destino = activity.getContentResolver().openOutputStream( saida );
        destino.write( Files.readAllBytes( jpeg.toPath() ) );
        destino.close();
        // No data intent, as a camera given EXTRA_OUTPUT returns none.
        shadowOf( activity ).receiveResult( camera , Activity.RESULT_OK , null );
    }

    /**
     * Draws the view, with its current zoom and selection marks, into a fresh transparent bitmap
     * of the view's size.
     */
    private Bitmap tela() {
        Bitmap bmp = Bitmap.createBitmap( w , h , Bitmap.Config.ARGB_8888 );
        view.draw( new Canvas( bmp ) );
        return bmp;
    }

    /**
     * Tolerance below 40 per channel; alpha must be exactly 255, so unpainted pixels never match.
     */
    private static boolean cor( int pixel , int esperada ) {
        return Math.abs( Color.red( pixel ) - Color.red( esperada ) ) < 40
                && Math.abs( Color.green( pixel ) - Color.green( esperada ) ) < 40
                && Math.abs( Color.blue( pixel ) - Color.blue( esperada ) ) < 40
                && Color.alpha( pixel ) == 255;
    }

    /**
     * True for either frame colour, since which frame is first in the list is not fixed here.
     */
    private static boolean moldura( int pixel ) {
        return cor( pixel , Cenarios.MOLDURA_1 ) || cor( pixel , Cenarios.MOLDURA_2 );
    }

    private View item( int recyclerId , int posicao ) {
        return ((RecyclerView) activity.findViewById( recyclerId )).getChildAt( posicao );
    }

    /**
     * One-pointer event in view coordinates, with the same down and event time.
     */
    private void toque( int acao , float x , float y ) {
        long agora = SystemClock.uptimeMillis();
        view.dispatchTouchEvent( MotionEvent.obtain( agora , agora , acao , x , y , 0 ) );
    }

    @Test
    public void photo_isAskedFromCameraAndShownUpright() throws Exception {
        tirarFoto( "6" );

        Bitmap tela = tela();
        // The portrait photo is centre-cropped to the view, so a quarter from the top shows the
        // upper half and three quarters shows the lower.
        assertTrue( cor( tela.getPixel( w / 2 , h / 4 ) , FOTO_CIMA ) );
        assertTrue( cor( tela.getPixel( w / 2 , h * 3 / 4 ) , FOTO_BAIXO ) );
    }

    @Test
    public void photo_upsideDownIsTurned() throws Exception {
        tirarFoto( "3" );
        Bitmap tela = tela();
        // After the half turn the landscape photo has its lower colour on the left and FOTO_CIMA
        // on the right.
        assertTrue( cor( tela.getPixel( w / 4 , h / 2 ) , FOTO_BAIXO ) );
        assertTrue( cor( tela.getPixel( w * 3 / 4 , h / 2 ) , FOTO_CIMA ) );
    }

    /** A camera that answers OK without writing the photo leaves the editor open, without one. */
    @Test
    public void photo_notWrittenKeepsEditorAndCancelledClosesIt() {
        // OK without writing the file keeps the editor; the same request answered cancelled closes
        // it.
        Intent camera = shadowOf( activity ).getNextStartedActivity();
        shadowOf( activity ).receiveResult( camera , Activity.RESULT_OK , null );
        assertFalse( activity.isFinishing() );
        shadowOf( activity ).receiveResult( camera , Activity.RESULT_CANCELED , null );
        assertTrue( activity.isFinishing() );
    }

    @Test
    public void framesAndAccessories_listedAndLaidOnThePicture() throws Exception {
        tirarFoto( "6" );
        // criarCenario makes two frames and one accessory.
        assertEquals( 2 , ((RecyclerView) activity.findViewById( R.id.recyclerMolduras )).getAdapter().getItemCount() );
        assertEquals( 1 , ((RecyclerView) activity.findViewById( R.id.recyclerAcessorios )).getAdapter().getItemCount() );
        ImageView miniatura = item( R.id.recyclerAcessorios , 0 ).findViewById( R.id.imgCartoon );
        // The thumbnail loads off the main thread; esperar runs the looper until it appears.
        Cenarios.esperar( () -> miniatura.getDrawable() != null );

        item( R.id.recyclerMolduras , 0 ).performClick();
        // Two pixels from the left edge lies in the frame's border, a tenth of its width, because
        // the frame is stretched over the picture.
        int primeira = tela().getPixel( 2 , h / 2 );
        assertTrue( moldura( primeira ) );
        item( R.id.recyclerMolduras , 1 ).performClick();
        Bitmap tela = tela();
        assertTrue( moldura( tela.getPixel( w - 3 , 2 ) ) );
        // The two frames have different colours, so the edge pixel must change if the first frame
        // was replaced.
        assertFalse( "the new frame replaces the old" , cor( tela.getPixel( 2 , h / 2 ) , primeira ) );
        assertTrue( cor( tela.getPixel( w / 2 , h / 4 ) , FOTO_CIMA ) );

        miniatura.performClick();
        tela = tela();
        assertTrue( cor( tela.getPixel( w / 2 , h / 2 ) , Cenarios.ACESSORIO ) );
        // A new accessory shows centred with a side of 0.3 times the width; 10 pixels past its
        // left edge is no longer accessory.
        int lado = (int) (w * 0.3f);
        assertFalse( cor( tela.getPixel( w / 2 - lado / 2 - 10 , h / 2 ) , Cenarios.ACESSORIO ) );
    }

    @Test
    public void touch_selectsMovesResizesAndRotatesAccessory() throws Exception {
        tirarFoto( "6" );
        item( R.id.recyclerAcessorios , 0 ).performClick();
        tela();
        int lado = (int) (w * 0.3f);
        int left = w / 2 - lado / 2;
        int top = h / 2 - lado / 2;

        // A new accessory is selected: its rotate handle shows beside its top-left corner.
        assertFalse( cor( tela().getPixel( left - 5 , top - 5 ) , FOTO_CIMA ) );
        // (5, 5) hits neither the handle nor an accessory, so the selection is cleared.
        toque( MotionEvent.ACTION_DOWN , 5 , 5 );
        toque( MotionEvent.ACTION_UP , 5 , 5 );
        assertTrue( "a touch elsewhere deselects" , cor( tela().getPixel( left - 5 , top - 5 ) , FOTO_CIMA ) );

        // Down at the centre selects the accessory, and the move drags it by 40 and 20.
        toque( MotionEvent.ACTION_DOWN , w / 2 , h / 2 );
        toque( MotionEvent.ACTION_MOVE , w / 2 + 40 , h / 2 + 20 );
        toque( MotionEvent.ACTION_UP , w / 2 + 40 , h / 2 + 20 );
        left += 40;
        top += 20;
        Bitmap tela = tela();
        assertFalse( cor( tela.getPixel( left - 5 , top - 5 ) , FOTO_CIMA ) );
        assertTrue( cor( tela.getPixel( left + 10 , top + 10 ) , Cenarios.ACESSORIO ) );
        assertFalse( cor( tela.getPixel( left - 30 , top + 3 ) , Cenarios.ACESSORIO ) );

        // The bottom-right handle resizes: the corner follows the finger.
        int right = left + lado;
        int bottom = top + lado;
        // Down just past the bottom-right corner lands on the resize handle; the move drags the
        // corner 25 pixels further.
        toque( MotionEvent.ACTION_DOWN , right + 5 , bottom + 5 );
        toque( MotionEvent.ACTION_MOVE , right + 30 , bottom + 30 );
        toque( MotionEvent.ACTION_UP , right + 30 , bottom + 30 );
        assertTrue( cor( tela().getPixel( right + 25 , bottom + 25 ) , Cenarios.ACESSORIO ) );
        right += 30;
        bottom += 30;

        // Holding the top-right handle turns it a degree a step; at 45 degrees its top corner rises.
        int cx = (left + right) / 2;
        int cy = (top + bottom) / 2;
        int meio = (right - left) / 2;
        assertFalse( cor( tela().getPixel( cx , cy - meio - 15 ) , Cenarios.ACESSORIO ) );
        assertTrue( cor( tela().getPixel( left + 10 , top + 10 ) , Cenarios.ACESSORIO ) );
        toque( MotionEvent.ACTION_DOWN , right + 5 , top - 5 );
        // rotateHold runs at once and then every 30 ms, so 44 steps of 30 ms give about 45 turns
        // of one degree.
        shadowOf( activity.getMainLooper() ).idleFor( Duration.ofMillis( 30 * 44 ) );
        toque( MotionEvent.ACTION_UP , right + 5 , top - 5 );
        Bitmap girada = tela();
        // At 45 degrees the square's corner rises above cy minus half its side, and the point near
        // the old top-left corner falls outside it.
        assertTrue( cor( girada.getPixel( cx , cy - meio - 15 ) , Cenarios.ACESSORIO ) );
        assertFalse( cor( girada.getPixel( left + 10 , top + 10 ) , Cenarios.ACESSORIO ) );

        // After ACTION_UP the callback is removed, so another second of looper time leaves the
        // picture unchanged.
        shadowOf( activity.getMainLooper() ).idleFor( Duration.ofSeconds( 1 ) );
        assertTrue( "release stops the turn" , girada.sameAs( tela() ) );
    }

    @Test
    public void zoomAndPan_buttonsAndPinchFollowScaleGesture() throws Exception {
        tirarFoto( "6" );
        View menos = activity.findViewById( R.id.btnZoomLess );
        View painel = activity.findViewById( R.id.panelTranslate );
        // At scale 1 zooming out is off and the pan panel is hidden.
        assertFalse( menos.isEnabled() );
        assertEquals( View.GONE , painel.getVisibility() );

        activity.findViewById( R.id.btnZoomMore ).performClick();
        assertTrue( menos.isEnabled() );
        assertEquals( View.VISIBLE , painel.getVisibility() );
        for (int id : new int[]{ R.id.btnMoveLeft , R.id.btnMoveRight , R.id.btnMoveUp , R.id.btnMoveDown }) {
            assertTrue( activity.findViewById( id ).isEnabled() );
        }
        assertTrue( cor( tela().getPixel( 2 , h / 4 ) , FOTO_CIMA ) );

        // Zoomed 1.2 about the centre, the picture's left edge is a tenth of the width off screen.
        View direita = activity.findViewById( R.id.btnMoveRight );
        // Pans right until the view disables the button at its limit.
        while (direita.isEnabled()) {
            direita.performClick();
        }
        // Zero means a transparent pixel: at the limit the picture's left edge has moved right of
        // the view's first column.
        assertEquals( "the picture's left edge came into view" , 0 , tela().getPixel( 0 , h / 4 ) );
        assertTrue( activity.findViewById( R.id.btnMoveLeft ).isEnabled() );

        // One step back reaches scale 1, where updateZoomState restores the original position, so
        // the photo fills the edge again.
        menos.performClick();
        assertFalse( menos.isEnabled() );
        assertEquals( View.GONE , painel.getVisibility() );
        assertTrue( cor( tela().getPixel( 0 , h / 4 ) , FOTO_CIMA ) );

        // Two fingers moving apart zoom in.
        long t = SystemClock.uptimeMillis();
        pinca( t , MotionEvent.ACTION_DOWN , 1 , 100 );
        // The pointer index 1 is shifted into the action bits so the event reads as the second
        // finger going down.
        pinca( t , MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) , 2 , 100 );
        // The fingers spread from 100 to 140 pixels apart in steps of 5, which ScaleGesture reads
        // as zooming in.
        for (int d = 100; d <= 140; d += 5) {
            pinca( t , MotionEvent.ACTION_MOVE , 2 , d );
        }
        pinca( t , MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT) , 2 , 140 );
        pinca( t , MotionEvent.ACTION_UP , 1 , 140 );
        assertTrue( menos.isEnabled() );
        assertEquals( View.VISIBLE , painel.getVisibility() );
    }

    /**
     * Places the fingers symmetrically about the view's centre, the given distance apart, with
     * finger 0 on the left.
     */
    private void pinca( long inicio , int acao , int dedos , float distancia ) {
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[dedos];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[dedos];
        for (int i = 0; i < dedos; i++) {
            props[i] = new MotionEvent.PointerProperties();
            props[i].id = i;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = w / 2f + (i == 0 ? -distancia : distancia) / 2;
            coords[i].y = h / 2f;
        }
        view.dispatchTouchEvent( MotionEvent.obtain( inicio , SystemClock.uptimeMillis() , acao , dedos , props , coords , 0 , 0 , 1 , 1 , 0 , 0 , 0 , 0 ) );
    }

    @Test
    public void save_writesComposedJpegWithoutMarksAndOpensSaveActivity() throws Exception {
        // Granted first, so the save button saves at once without a permission request.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        tirarFoto( "6" );
        item( R.id.recyclerMolduras , 0 ).performClick();
        item( R.id.recyclerAcessorios , 0 ).performClick();
        int lado = (int) (w * 0.3f);
        // On screen the selection mark covers this spot just outside the accessory's corner.
        assertFalse( cor( tela().getPixel( w / 2 - lado / 2 - 5 , h / 2 - lado / 2 - 5 ) , FOTO_CIMA ) );

        activity.findViewById( R.id.btnSalvar ).performClick();
        Dialog progresso = ShadowDialog.getLatestDialog();
        // The progress dialog is shown synchronously, before SaveTask ends.
        assertTrue( progresso instanceof ProgressDialog && progresso.isShowing() );
        Intent[] aberta = new Intent[1];
        // The one-element array lets the lambda hand back the intent it found.
        Cenarios.esperar( () -> (aberta[0] = shadowOf( activity ).getNextStartedActivity()) != null );

        assertEquals( SaveActivity.class.getName() , aberta[0].getComponent().getClassName() );
        assertFalse( progresso.isShowing() );
        File salvo = new File( aberta[0].getStringExtra( "filePath" ) );
        assertEquals( Uri.fromFile( salvo ) , aberta[0].getData() );
        // The file lands in the gallery folder under the public Pictures directory.
        assertEquals( new File( Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES ) , "Estudio Exemplo" ) , salvo.getParentFile() );
        Bitmap jpeg = BitmapFactory.decodeFile( salvo.getAbsolutePath() );
        assertEquals( w , jpeg.getWidth() );
        assertTrue( moldura( jpeg.getPixel( 2 , h / 2 ) ) );
        assertTrue( cor( jpeg.getPixel( w / 2 , h / 2 ) , Cenarios.ACESSORIO ) );
        // In the saved file the spot where the mark was on screen shows the photo.
        assertTrue( "no selection marks" , cor( jpeg.getPixel( w / 2 - lado / 2 - 5 , h / 2 - lado / 2 - 5 ) , FOTO_CIMA ) );

        SaveActivity save = Robolectric.buildActivity( SaveActivity.class , aberta[0] ).setup().get();
        assertEquals( activity.getString( R.string.arquivo_salvo ) , save.getTitle().toString() );
        assertNotNull( ((ImageView) save.findViewById( R.id.imgCut )).getDrawable() );
    }

    @Test
    public void save_asksWritePermissionAndShowsErrorWhenSavingFails() throws Exception {
        tirarFoto( "6" );
        // A file where the gallery folder should be makes the save fail.
        File pictures = Environment.getExternalStoragePublicDirectory( Environment.DIRECTORY_PICTURES );
        pictures.mkdirs();
        // A plain file named as the gallery folder makes creating the output file fail.
        assertTrue( new File( pictures , "Estudio Exemplo" ).createNewFile() );

        activity.findViewById( R.id.btnSalvar ).performClick();
        // Without the permission the click only starts a permission request, and no progress
        // dialog appears.
        assertEquals( PackageManager.ACTION_REQUEST_PERMISSIONS , shadowOf( activity ).getNextStartedActivity().getAction() );
        assertNull( ShadowDialog.getLatestDialog() );

        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.WRITE_EXTERNAL_STORAGE );
        // Plays the system's answer granting the permission, which resumes the save.
        activity.onRequestPermissionsResult( EditionActivity.ESCRITA_REQUEST_SALVAR , new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE } , new int[]{ PackageManager.PERMISSION_GRANTED } );
        Dialog progresso = ShadowDialog.getLatestDialog();
        assertTrue( progresso instanceof ProgressDialog );
        // Waits until another dialog, the error, replaces the progress one.
        Cenarios.esperar( () -> ShadowDialog.getLatestDialog() != progresso );

        AlertDialog erro = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals( activity.getString( R.string.erro_salvar ) , ((TextView) erro.findViewById( R.id.alertTitle )).getText().toString() );
        // A failed save opens no SaveActivity, and the error message is not empty.
        assertNull( shadowOf( activity ).getNextStartedActivity() );
        assertNotEquals( 0 , ((TextView) erro.findViewById( android.R.id.message )).length() );
    }
}
