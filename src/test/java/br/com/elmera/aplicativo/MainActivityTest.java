/*
 * Robolectric tests for the home screen: the scenario list, the download started from a QR scan,
 * delete confirmation, and the camera-permission checks. Each test gets a fresh loopback HTTP
 * server that answers from the paginas map, so a test fills in its JSON and zip bodies before it
 * launches the activity and delivers a scan of base plus a path. Scenario folders come from
 * Cenarios helpers or from the download itself. The activity is rebuilt with iniciar whenever the
 * listing must be read again. Camera permission is granted through the shadow application before
 * the code path that checks it runs.
 */
package br.com.elmera.aplicativo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.widget.TextView;

import br.com.elmera.aplicativo.cenario.Cenario;
import br.com.elmera.aplicativo.cenario.CenarioUtil;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;
import com.journeyapps.barcodescanner.BarcodeCallback;
import com.journeyapps.barcodescanner.BarcodeResult;
import com.journeyapps.barcodescanner.BarcodeView;
import com.journeyapps.barcodescanner.DecoratedBarcodeView;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Maps request path to response body. Each test fills it before the activity fetches anything,
     * and the server's handler reads it, so entries must be in place before the scan is delivered.
     */
    private final Map<String, byte[]> paginas = new HashMap<>();
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception {
        Cenarios.iniciarFirebase();
        // Port 0 lets the system pick a free port, so each test's server gets its own port; a
        // backlog of 0 takes the system default.
        server = HttpServer.create( new InetSocketAddress( "127.0.0.1" , 0 ) , 0 );
        server.createContext( "/" , troca -> {
            byte[] body = paginas.get( troca.getRequestURI().getPath() );
            // A path not in paginas gets a 404 with length -1, meaning no body; for example,
            // /nada.json in the failure test takes this branch.
            troca.sendResponseHeaders( body == null ? 404 : 200 , body == null ? -1 : body.length );
            if (body != null) {
                troca.getResponseBody().write( body );
            }
            // Closing the exchange ends the response; the client reads to the end of the stream.
            troca.close();
        } );
        server.start();
        // Read after start, so the port the system picked is known; every URL a test serves is
        // built on this.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Stops with no wait for open exchanges, so the next test starts a new server on its own
        // port.
        server.stop( 0 );
    }

    private MainActivity iniciar() {
        // setup() drives the activity through create, start, resume and visible, so the scenario
        // list is read from disk at this point; tests call this again after changing the folders.
        return Robolectric.buildActivity( MainActivity.class ).setup().get();
    }

    private static RecyclerView grade( Activity activity ) {
        return (RecyclerView) activity.findViewById( R.id.recycler_Cenarios );
    }

    private static void permitirCamera() {
        // Grants CAMERA to the whole application, so every later check in the same test sees it,
        // including a scanner activity built afterwards.
        shadowOf( RuntimeEnvironment.getApplication() ).grantPermissions( Manifest.permission.CAMERA );
    }

    @Test
    public void home_listsScenariosWithThumbAndShowsAbout() throws Exception {
        // With no scenario folders, the empty-state text shows and the adapter holds zero items.
        MainActivity vazia = iniciar();
        assertEquals( View.VISIBLE , vazia.findViewById( R.id.txtSemCenarios ).getVisibility() );
        assertEquals( 0 , grade( vazia ).getAdapter().getItemCount() );

        Cenarios.criarCenario( vazia , "praia" , "Praia do Forte" );
        // This folder gets no thumbnail, and the count of 1 below shows that only praia is listed.
        new File( CenarioUtil.getCenarioFolder( vazia ) , "semThumb" ).mkdirs();
        // A second activity is needed because the first one read the folder before praia existed.
        MainActivity activity = iniciar();

        assertEquals( View.GONE , activity.findViewById( R.id.txtSemCenarios ).getVisibility() );
        RecyclerView grade = grade( activity );
        assertEquals( 1 , grade.getAdapter().getItemCount() );
        assertEquals( "Praia do Forte" , ((TextView) grade.getChildAt( 0 ).findViewById( R.id.txtNomeCenario )).getText().toString() );

        TextView sobre = activity.findViewById( R.id.txtSobre );
        assertTrue( sobre.getMovementMethod() instanceof LinkMovementMethod );
        // The about text must carry exactly one link, and LinkMovementMethod makes it clickable.
        URLSpan[] links = ((Spanned) sobre.getText()).getSpans( 0 , sobre.length() , URLSpan.class );
        assertEquals( 1 , links.length );
    }

    /** The QR card opens the scanner; its first read comes back to MainActivity and starts the download. */
    @Test
    public void download_fromScannedCode_extractsAndListsScenario() throws Exception {
        // The description names the folder praia and points urlZip at this same server, so both
        // fetches are answered from paginas.
        paginas.put( "/praia.json" , json( "praia" , base + "/praia.zip" ).getBytes( "UTF-8" ) );
        paginas.put( "/praia.zip" , zip() );
        permitirCamera();
        MainActivity activity = iniciar();

        activity.findViewById( R.id.cardQRCode ).performClick();
        // The card starts the scanner for a result; that intent is used both to build the scanner
        // and to hand its result back.
        Intent scanner = shadowOf( activity ).getNextStartedActivityForResult().intent;
        assertEquals( ContinuousCaptureActivity.class.getName() , scanner.getComponent().getClassName() );
        Intent lido = ler( scanner , base + "/praia.json" );
        // Delivering the scanner's result to MainActivity starts the download behind a progress
        // dialog.
        shadowOf( activity ).receiveResult( scanner , Activity.RESULT_OK , lido );

        Dialog progresso = ShadowDialog.getLatestDialog();
        assertTrue( progresso.isShowing() );
        // Waits until the list shows one scenario, since the download finishes after the result
        // call returns.
        Cenarios.esperar( () -> grade( activity ).getAdapter().getItemCount() == 1 );

        File pasta = new File( CenarioUtil.getCenarioFolder( activity ) , "praia" );
        assertTrue( new File( pasta , "molduras/m.png" ).exists() );
        assertTrue( new File( pasta , "itens/a.png" ).exists() );
        assertFalse( "an entry leaving the folder is skipped" , new File( pasta.getParentFile() , "fora.png" ).exists() );
        // The downloaded zip is gone from the temp folder once extraction ends.
        assertFalse( new File( activity.getFilesDir() , "Studio Exemplo/temp_zip/praia.zip" ).exists() );
        // The progress dialog names the scenario from descricaoCenario and shows the done icon.
        assertTrue( ((TextView) progresso.findViewById( R.id.txtProgress )).getText().toString().contains( "Praia" ) );
        assertEquals( View.VISIBLE , progresso.findViewById( R.id.imgDone ).getVisibility() );
        // The JSON hashtag is stored under the folder name plus HashTag, here praiaHashTag.
        assertEquals( "#praia" , Persistence.getKeyValue( activity , "praiaHashTag" ) );
        // Idles the main looper so the grid lays out its row before the name is read.
        shadowOf( activity.getMainLooper() ).idle();
        assertEquals( "Praia" , ((TextView) grade( activity ).getChildAt( 0 ).findViewById( R.id.txtNomeCenario )).getText().toString() );
    }

    /** The scanner hands its first read back as "RESULT"; back closes it with no result. */
    private static Intent ler( Intent scannerIntent , String texto ) throws Exception {
        // Builds a real scanner activity from the same intent that MainActivity started.
        ActivityController<ContinuousCaptureActivity> controller = Robolectric.buildActivity( ContinuousCaptureActivity.class , scannerIntent ).setup();
        BarcodeView camera = ((DecoratedBarcodeView) controller.get().findViewById( R.id.barcode_scanner )).getBarcodeView();
        // The decode callback is a private field of BarcodeView, read by reflection so a QR read
        // can be fed in without a camera.
        Field campo = BarcodeView.class.getDeclaredField( "callback" );
        campo.setAccessible( true );
        ((BarcodeCallback) campo.get( camera )).barcodeResult( new BarcodeResult( new Result( texto , null , null , BarcodeFormat.QR_CODE ) , null ) );

        // A single read finishes the scanner with RESULT_OK.
        assertTrue( controller.get().isFinishing() );
        assertEquals( Activity.RESULT_OK , shadowOf( controller.get() ).getResultCode() );

        // A second, separate scanner instance checks the back path without touching the first
        // one's result.
        ContinuousCaptureActivity voltou = Robolectric.buildActivity( ContinuousCaptureActivity.class , scannerIntent ).setup().get();
        voltou.onBackPressed();
        assertTrue( voltou.isFinishing() );
        assertEquals( Activity.RESULT_CANCELED , shadowOf( voltou ).getResultCode() );
        // The first scanner's result intent carries the text under RESULT; the caller passes it on
        // to MainActivity.
        return shadowOf( controller.get() ).getResultIntent();
    }

    @Test
    public void download_failuresShowErrorAndLeaveNoScenario() throws Exception {
        // HTML served where JSON is expected.
        paginas.put( "/texto.json" , "<html>sem json</html>".getBytes( "UTF-8" ) );
        // Valid JSON that lacks descricaoCenario.
        paginas.put( "/semchave.json" , "{\"pastaNoCelular\":\"a\",\"urlZip\":\"x\",\"hashtag\":\"#a\"}".getBytes( "UTF-8" ) );
        // Valid description whose zip path is not served, so the zip fetch gets a 404.
        paginas.put( "/semzip.json" , json( "b" , base + "/nada.zip" ).getBytes( "UTF-8" ) );
        // A folder name that climbs out of the scenarios directory.
        paginas.put( "/fora.json" , json( "../fora" , base + "/nada.zip" ).getBytes( "UTF-8" ) );
        permitirCamera();
        MainActivity activity = iniciar();

        // Each case pairs a path with the resource name of the expected error title. A missing,
        // unreadable or incomplete description gives the access error. A failed zip fetch or an
        // escaping folder gives the download error.
        String[][] casos = {
                { "/nada.json" , "cenario_erro_acessar" }, { "/texto.json" , "cenario_erro_acessar" },
                { "/semchave.json" , "cenario_erro_acessar" }, { "/semzip.json" , "cenario_erro_download" },
                { "/fora.json" , "cenario_erro_download" } };
        for (String[] caso : casos) {
            activity.findViewById( R.id.cardQRCode ).performClick();
            Intent scanner = shadowOf( activity ).getNextStartedActivityForResult().intent;
            // Fakes the scan result as a RESULT extra and skips the scanner activity.
            shadowOf( activity ).receiveResult( scanner , Activity.RESULT_OK , new Intent().putExtra( "RESULT" , base + caso[0] ) );
            Dialog progresso = ShadowDialog.getLatestDialog();
            // Waits for a new dialog to replace the progress one; that dialog is the error alert.
            Cenarios.esperar( () -> ShadowDialog.getLatestDialog() != progresso );

            AlertDialog erro = (AlertDialog) ShadowDialog.getLatestDialog();
            // Looked up by name because the table holds resource names, not ids.
            String titulo = activity.getString( activity.getResources().getIdentifier( caso[1] , "string" , activity.getPackageName() ) );
            assertEquals( caso[0] , titulo , ((TextView) erro.findViewById( R.id.alertTitle )).getText().toString() );
            assertFalse( progresso.isShowing() );
            // Dismissed so the next case's dialogs start fresh.
            erro.dismiss();
        }
        // No case leaves a scenario behind, and the partly downloaded zip for b is removed.
        assertEquals( 0 , CenarioUtil.getListaCenarios( activity ).size() );
        assertFalse( new File( activity.getFilesDir() , "Studio Exemplo/temp_zip/b.zip" ).exists() );
    }

    @Test
    public void delete_asksFirstAndRemovesOnConfirm() throws Exception {
        // Created before the activity starts, so the first listing includes it.
        Cenarios.criarCenario( RuntimeEnvironment.getApplication() , "praia" , "Praia" );
        MainActivity activity = iniciar();
        View item = grade( activity ).getChildAt( 0 ).findViewById( R.id.rootView );

        // The long press is consumed (returns true) and opens a confirmation with the delete
        // question.
        assertTrue( item.performLongClick() );
        AlertDialog pergunta = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals( activity.getString( R.string.confirmar_exclusao ) , ((TextView) pergunta.findViewById( android.R.id.message )).getText().toString() );
        // The negative button keeps the scenario.
        pergunta.getButton( DialogInterface.BUTTON_NEGATIVE ).performClick();
        // Idles the looper so posted callbacks run before the scenarios are counted.
        shadowOf( activity.getMainLooper() ).idle();
        assertEquals( 1 , CenarioUtil.getListaCenarios( activity ).size() );

        item.performLongClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
        // After the positive button, the folder is deleted and this same activity's grid drops to
        // zero without being rebuilt.
        shadowOf( activity.getMainLooper() ).idle();
        assertFalse( new File( CenarioUtil.getCenarioFolder( activity ) , "praia" ).exists() );
        assertEquals( 0 , grade( activity ).getAdapter().getItemCount() );
    }

    @Test
    public void open_withCameraPermissionStartsEditor_withoutAsksAndOpensOnGrant() throws Exception {
        Cenarios.criarCenario( RuntimeEnvironment.getApplication() , "praia" , "Praia" );
        MainActivity activity = iniciar();
        View item = grade( activity ).getChildAt( 0 ).findViewById( R.id.rootView );

        // Without CAMERA, tapping a scenario only opens the permission request, tagged with the
        // scenario request code.
        item.performClick();
        assertPediuPermissao( activity );
        assertEquals( MainActivity.CAMERA_REQUEST_CENARIO , shadowOf( activity ).getLastRequestedPermission().requestCode );

        permitirCamera();
        // A grant for that code opens the editor for the tapped scenario, passed as a parcel under
        // cenario.
        activity.onRequestPermissionsResult( MainActivity.CAMERA_REQUEST_CENARIO , new String[]{ Manifest.permission.CAMERA } , new int[]{ PackageManager.PERMISSION_GRANTED } );
        Intent editor = shadowOf( activity ).getNextStartedActivity();
        assertEquals( EditionActivity.class.getName() , editor.getComponent().getClassName() );
        assertEquals( "praia" , ((Cenario) editor.getParcelableExtra( "cenario" )).nomePasta );

        // With the permission now held, a tap opens an activity at once.
        item.performClick();
        assertNotNull( shadowOf( activity ).getNextStartedActivity() );
    }

    @Test
    public void qrCode_withoutPermissionAsksAndOpensScannerOnGrant() {
        MainActivity activity = iniciar();

        activity.findViewById( R.id.cardQRCode ).performClick();
        assertPediuPermissao( activity );
        assertEquals( MainActivity.CAMERA_REQUEST_QRCODE , shadowOf( activity ).getLastRequestedPermission().requestCode );

        // A denial starts nothing.
        activity.onRequestPermissionsResult( MainActivity.CAMERA_REQUEST_QRCODE , new String[]{ Manifest.permission.CAMERA } , new int[]{ PackageManager.PERMISSION_DENIED } );
        assertNull( shadowOf( activity ).getNextStartedActivity() );

        permitirCamera();
        // A grant under the QR code opens the scanner, so the request code decides what follows a
        // grant.
        activity.onRequestPermissionsResult( MainActivity.CAMERA_REQUEST_QRCODE , new String[]{ Manifest.permission.CAMERA } , new int[]{ PackageManager.PERMISSION_GRANTED } );
        assertEquals( ContinuousCaptureActivity.class.getName() , shadowOf( activity ).getNextStartedActivity().getComponent().getClassName() );
    }

    /** Only the system's permission screen opens. */
    private static void assertPediuPermissao( Activity activity ) {
        // getNextStartedActivity consumes the intent, so the second call checks that nothing else
        // was started.
        assertEquals( PackageManager.ACTION_REQUEST_PERMISSIONS , shadowOf( activity ).getNextStartedActivity().getAction() );
        assertNull( shadowOf( activity ).getNextStartedActivity() );
    }

    private static String json( String pasta , String urlZip ) {
        // Builds a description with all four keys; pasta and urlZip are inserted as given, so
        // ../fora passes through unchanged.
        return "{\"pastaNoCelular\":\"" + pasta + "\",\"urlZip\":\"" + urlZip + "\",\"descricaoCenario\":\"Praia\",\"hashtag\":\"#praia\"}";
    }

    private static byte[] zip() throws Exception {
        // Cenarios.png writes the image to a cache file, and its bytes are then reused for every
        // file entry.
        File png = new File( RuntimeEnvironment.getApplication().getCacheDir() , "p.png" );
        Cenarios.png( png , 10 , 10 , Cenarios.ACESSORIO , false );
        byte[] imagem = Files.readAllBytes( png.toPath() );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream zip = new ZipOutputStream( bytes );
        // Names ending in a slash are directory entries and get no data; ../fora.png is the entry
        // the download test expects to be skipped.
        for (String nome : new String[]{ "thumb.png" , "molduras/" , "molduras/m.png" , "itens/" , "itens/a.png" , "../fora.png" }) {
            zip.putNextEntry( new ZipEntry( nome ) );
            if (!nome.endsWith( "/" )) {
                zip.write( imagem );
            }
            zip.closeEntry();
        }
        // close writes the zip's central directory, so the bytes must be read only after it.
        zip.close();
        return bytes.toByteArray();
    }
}
