/*
 * Builds the editing screen around an EditionView. On a first start it launches the camera app
 * with a file to write into, and that file's path is given to the view when the camera answers OK;
 * a cancelled camera closes the screen. Two horizontal lists offer the scenario's frames and
 * accessories. The activity also serves as the view's IFZoomControl, so zoom and pan state switch
 * its buttons and panel. Saving first needs write permission, then shows a progress dialog that
 * cannot be dismissed and leaves the work to SaveTask.
 */
package br.com.elmera.aplicativo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import br.com.elmera.aplicativo.cartoon.Cartoon;
import br.com.elmera.aplicativo.cartoon.CartoonAdapter;
import br.com.elmera.aplicativo.cartoon.CartoonUtil;
import br.com.elmera.aplicativo.cenario.Cenario;
import br.com.elmera.aplicativo.cenario.CenarioUtil;
import br.com.elmera.aplicativo.gesture.IFZoomControl;

import java.io.File;
import java.io.IOException;

/**
 * Editor of a scenario: asks the camera app for a photo, then lays the scenario's frames and
 * accessories on it, and saves the result through SaveTask.
 */
public class EditionActivity extends AppCompatActivity implements IFZoomControl {

    /**
     * Request code that onActivityResult matches to tell the camera's answer apart.
     */
    public static final int REQUEST_CAMERA = 874;
    /**
     * Request code for the write permission asked by the save button; onRequestPermissionsResult
     * resumes saving only for this code.
     */
    public static final int ESCRITA_REQUEST_SALVAR = 875;

    /**
     * Scenario passed by the opener; its nomePasta picks the folder whose frames and accessories
     * are listed.
     */
    private Cenario cenario;
    private EditionView editionView;
    /**
     * Kept from launching the camera until its result, because the camera writes the photo into
     * this file and the result intent carries no image.
     */
    private File photoFile;

    public EditionView getEditionView() {
        return editionView;
    }

    public Cenario getCenario() {
        return cenario;
    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_edition );

        // Without this extra, cenario is null and listarCartoons fails on nomePasta, so every
        // opener must supply it.
        cenario = getIntent().getParcelableExtra( "cenario" );
        editionView = findViewById( R.id.editionView );
        // setZoomControl runs updateZoomState at once, so the buttons start in the state for scale
        // 1.
        editionView.setZoomControl( this );

        // Must run after cenario is read, since the lists come from its folder.
        listarCartoons( R.id.recyclerMolduras , Cartoon.Type.MOLDURA );
        listarCartoons( R.id.recyclerAcessorios , Cartoon.Type.ACESSORIO );

        findViewById( R.id.btnSalvar ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // When this returns false, the grant comes back through onRequestPermissionsResult.
                if (Util.verifyPermissaoEscrita( EditionActivity.this , ESCRITA_REQUEST_SALVAR )) {
                    salvar();
                }
            }
        } );
        findViewById( R.id.btnZoomMore ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                editionView.zoomMore();
            }
        } );
        findViewById( R.id.btnZoomLess ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                editionView.zoomLess();
            }
        } );

        // Pan step of 20 dp in pixels: at density 2.0 each press moves 40 pixels; negative values
        // move left or up.
        final int passo = (int) (20 * getResources().getDisplayMetrics().density);
        setPan( R.id.btnMoveLeft , -passo , 0 );
        setPan( R.id.btnMoveRight , passo , 0 );
        setPan( R.id.btnMoveUp , 0 , -passo );
        setPan( R.id.btnMoveDown , 0 , passo );

        // A recreated activity gets a non-null bundle, so the camera is not launched a second
        // time.
        if (savedInstanceState == null) {
            tirarFoto();
        }
    }

    private void listarCartoons( int recyclerId , Cartoon.Type tipo ) {
        RecyclerView recyclerView = findViewById( recyclerId );
        recyclerView.setLayoutManager( new LinearLayoutManager( this , LinearLayoutManager.HORIZONTAL , false ) );
        // Each list gets only the items of one type from the scenario folder, laid out in a single
        // row.
        recyclerView.setAdapter( new CartoonAdapter( this , CartoonUtil.listarItens( this , cenario.nomePasta , tipo ) , R.layout.item_cartoon ) );
    }

    private void setPan( int buttonId , final int x , final int y ) {
        findViewById( buttonId ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                editionView.pan( x , y );
            }
        } );
    }

    /**
     * The camera app writes the photo into the file given through the FileProvider.
     */
    private void tirarFoto() {
        try {
            // When the file cannot be created the error dialog shows and the camera is not
            // launched, leaving the editor open with no photo.
            photoFile = CenarioUtil.generateCameraFile( this );
        } catch ( IOException e ) {
            showErrorDialog( e );
            return;
        }
        Intent intent = new Intent( MediaStore.ACTION_IMAGE_CAPTURE );
        // The authority has to match the FileProvider the app declares, or getUriForFile throws.
        intent.putExtra( MediaStore.EXTRA_OUTPUT , FileProvider.getUriForFile( this , "br.com.exemplo.aplicativo.provider" , photoFile ) );
        // The camera app needs this grant to write into the content URI it receives.
        intent.addFlags( Intent.FLAG_GRANT_WRITE_URI_PERMISSION );
        startActivityForResult( intent , REQUEST_CAMERA );
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data ) {
        super.onActivityResult( requestCode , resultCode , data );

        if (requestCode == REQUEST_CAMERA) {
            if (resultCode == RESULT_OK) {
                // setPhoto samples the photo to the view's current width and height.
                editionView.setPhoto( photoFile.getAbsolutePath() );
            } else {
                // Without a photo there is nothing to edit.
                finish();
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode , @NonNull String[] permissions , @NonNull int[] grantResults ) {
        super.onRequestPermissionsResult( requestCode , permissions , grantResults );

        // Only the first result is checked; a denial does nothing, and pressing save again asks
        // again.
        if (requestCode == ESCRITA_REQUEST_SALVAR && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            salvar();
        }
    }

    public void addCartoon( Cartoon cartoon ) {
        editionView.addCartoon( cartoon );
    }

    private void salvar() {
        // Not cancelable, so the editor cannot be touched while the picture is written; SaveTask
        // receives the dialog to close it.
        ProgressDialog dialog = new ProgressDialog( this );
        dialog.setMessage( getString( R.string.salvando ) );
        dialog.setCancelable( false );
        dialog.show();

        new SaveTask( this , dialog ).execute();
    }

    /**
     * The title always reads as a saving error, also when tirarFoto uses this for a failed camera
     * file.
     */
    public void showErrorDialog( Throwable error ) {
        new AlertDialog.Builder( this )
                .setTitle( R.string.erro_salvar )
                .setMessage( error.getLocalizedMessage() )
                .setPositiveButton( android.R.string.ok , null )
                .show();
    }

    /**
     * The callbacks below are driven by ScaleGesture after each zoom or pan change and only toggle
     * buttons or the pan panel.
     */
    @Override
    public void zoomLess( boolean enabled ) {
        findViewById( R.id.btnZoomLess ).setEnabled( enabled );
    }

    @Override
    public void zoomMore( boolean enabled ) {
        findViewById( R.id.btnZoomMore ).setEnabled( enabled );
    }

    @Override
    public void moveUpUpdate( boolean enabled ) {
        findViewById( R.id.btnMoveUp ).setEnabled( enabled );
    }

    @Override
    public void moveDownUpdate( boolean enabled ) {
        findViewById( R.id.btnMoveDown ).setEnabled( enabled );
    }

    @Override
    public void moveLeftUpdate( boolean enabled ) {
        findViewById( R.id.btnMoveLeft ).setEnabled( enabled );
    }

    @Override
    public void moveRightUpdate( boolean enabled ) {
        findViewById( R.id.btnMoveRight ).setEnabled( enabled );
    }

    @Override
    public void translatePanelVisible( boolean visible ) {
        findViewById( R.id.panelTranslate ).setVisibility( visible ? View.VISIBLE : View.GONE );
    }
}
