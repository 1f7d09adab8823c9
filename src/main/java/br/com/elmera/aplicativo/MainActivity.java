/*
 * Main screen that lists the scenarios stored on the device in a two-column grid and lets the user
 * fetch a new one by scanning a QR code. A scan result goes from onActivityResult to
 * startDownloadCenario, which opens a progress dialog and chains three asynchronous tasks: the
 * JSON info lookup, the zip download into a temporary folder, and the extraction into the
 * scenarios folder. Each step updates that same dialog and starts the next step from its success
 * callback. The dialog field is shared so onPause can dismiss it. Camera permission answers arrive
 * in onRequestPermissionsResult, which resumes either the QR camera or the scenario held in the
 * cenario field.
 */
package br.com.elmera.aplicativo;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.DefaultItemAnimator;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import br.com.elmera.aplicativo.cenario.Cenario;
import br.com.elmera.aplicativo.cenario.CenarioUtil;
import br.com.elmera.aplicativo.cenario.CenariosAdapter;
import br.com.elmera.aplicativo.task.TaskDownloadFile;
import br.com.elmera.aplicativo.task.TaskJSONInfo;
import br.com.elmera.aplicativo.task.TaskListener;
import br.com.elmera.aplicativo.task.TaskZipExtract;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class MainActivity extends AppCompatActivity {

    /**
     * Permission request codes passed to Util.verifyPermissaoCamera and matched in
     * onRequestPermissionsResult, so the code knows which action to resume once the camera is
     * granted.
     */
    public static final int CAMERA_REQUEST_CENARIO = 872;
    public static final int CAMERA_REQUEST_QRCODE = 873;
    /**
     * Request code for the QR scanner's activity result, kept apart from the permission codes
     * above.
     */
    private static final int REQUEST_QRCODE = 541;
    /**
     * Progress dialog of the current download, replaced by each startDownloadCenario call and
     * closed in onPause.
     */
    private AlertDialog dialog;
    /**
     * Scenario the user tried to open while camera permission was missing;
     * onRequestPermissionsResult opens it after a grant.
     */
    public Cenario cenario = null;

    @Override
    protected void onPause() {
        // Closes any download dialog still showing when the screen leaves the foreground;
        // fecharDialog ignores a null or hidden dialog.
        fecharDialog( dialog );
        super.onPause();
    }

    /**
     * Asks Firebase for this installation's instance ID and only logs the token; a failed task
     * logs its exception and returns before getResult is read.
     */
    private void startMessageService(){

        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (!task.isSuccessful()) {
                            System.out.println("MainActivity.onComplete getInstanceId failed" + task.getException());
                            return;
                        }

                        // Get new Instance ID token
                        String token = task.getResult().getToken();

                        System.out.println("MainActivity.onComplete TOKEN firebase : " + token);
                    }
                });
    }

    @Override
    protected void onCreate( Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        setContentView( R.layout.activity_main );

        startMessageService();

        // Scenarios already on the device; an empty list makes the txtSemCenarios message visible
        // below.
        List<Cenario> listaCenarios = CenarioUtil.getListaCenarios( MainActivity.this );
        CenariosAdapter cenariosAdapter = new CenariosAdapter( MainActivity.this , listaCenarios );

        RecyclerView recyclerView = findViewById( R.id.recycler_Cenarios );
        recyclerView.setLayoutManager( new GridLayoutManager( this , 2 ) );
        recyclerView.setItemAnimator( new DefaultItemAnimator() );
        recyclerView.setAdapter( cenariosAdapter );
        recyclerView.setNestedScrollingEnabled( false );

        if (listaCenarios.size() == 0){
            findViewById( R.id.txtSemCenarios ).setVisibility( View.VISIBLE );
        }else{
            findViewById( R.id.txtSemCenarios ).setVisibility( View.GONE );
        }

        // The about text is an HTML string resource; LinkMovementMethod makes the links inside it
        // respond to taps.
        Spanned sobre = Html.fromHtml( getString( R.string.sobre ) );
        TextView txtSobre = findViewById( R.id.txtSobre );

        txtSobre.setMovementMethod( LinkMovementMethod.getInstance());
        txtSobre.setText( sobre );


        findViewById( R.id.cardQRCode ).setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick( View v) {
                // When this returns false the scanner is not opened here; it opens only if a later
                // permission result with CAMERA_REQUEST_QRCODE reports a grant.
                if (Util.verifyPermissaoCamera( MainActivity.this , CAMERA_REQUEST_QRCODE )){
                    openCameraQrCode();
                }
            }
        } );
    }

    private void openCameraQrCode(){
        System.out.println( "MainActivity.openCameraQrCode" );

        // The scanner reports back under REQUEST_QRCODE, with the decoded text in the RESULT extra
        // that onActivityResult reads.
        startActivityForResult( new Intent( MainActivity.this , ContinuousCaptureActivity.class ), REQUEST_QRCODE );
    }

    /**
     * Shows the progress dialog and starts the first step of the download chain with it; every
     * later step writes into this same dialog.
     */
    private void startDownloadCenario( String cenarioId ) {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder( MainActivity.this );
        dialogBuilder.setTitle( R.string.download );
        dialogBuilder.setView( R.layout.dialog_progress );

        dialog = dialogBuilder.create();
        // Outside touches cannot close the dialog while downloading; extractZip allows them again
        // after success.
        dialog.setCanceledOnTouchOutside( false );
        dialog.show();

        acessarInfoCenario( cenarioId , dialog );
    }

    @Override
    protected void onActivityResult( int requestCode , int resultCode , Intent data ) {
        super.onActivityResult( requestCode , resultCode , data );
        System.out.println( "MainActivity.onActivityResult requestCode : " + requestCode );

        switch (requestCode) {
            case REQUEST_QRCODE: {
                // Only a successful scan is handled, so a cancelled scanner starts nothing; the
                // scanned text is used as the scenario id for the info lookup.
                if (resultCode == RESULT_OK) {
                    String retorno = data.getStringExtra( "RESULT" );
                    System.out.println( "MainActivity.onActivityResult " + retorno );

                    startDownloadCenario( retorno );
                }

                break;
            }
        }
    }

    @Override
    public void onRequestPermissionsResult( int requestCode , @NonNull String[] permissions , @NonNull int[] grantResults ) {
        System.out.println("MainActivity.onRequestPermissionsResult " + requestCode + " cenario " + cenario);

        switch (requestCode) {
            case CAMERA_REQUEST_CENARIO: {
                // The stored action is resumed only when the first result is a grant; a denied or
                // empty result does nothing.
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    if (cenario != null) {
                        this.openCenario( cenario );
                    }
                }
                break;
            }

            case CAMERA_REQUEST_QRCODE: {
                if (grantResults != null && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    // Reached after verifyPermissaoCamera returned false in the QR card's click
                    // handler.
                    this.openCameraQrCode();
                }
                break;
            }
        }
    }

    /**
     * Shows a plain dialog with title and message; its OK button only writes a log line.
     */
    private void showErrorMessage( String titulo , String message ) {
        System.out.println( "MainActivity.showErrorMessage " + message );
        new AlertDialog.Builder( this )
                .setTitle( titulo )
                .setMessage( message )
                .setPositiveButton( android.R.string.ok , new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog , int which ) {
                        Log.d( "MainActivity" , "Sending atomic bombs to Jupiter" );
                    }
                } )
                .show();
    }

    /**
     * Dismisses only a dialog that exists and is visible, so every error path and onPause can call
     * it without checks of their own.
     */
    private void fecharDialog( AlertDialog dialog ) {
        if (dialog != null && dialog.isShowing()){
            dialog.dismiss();
        }
    }

    /**
     * Tells whether caminho resolves to a location under base, comparing canonical paths so that
     * ".." segments and links are resolved first. The separator added to the base stops a sibling
     * from matching: base "a/cenarios" and path "a/cenarios2/x" give "a/cenarios/" and
     * "a/cenarios2/x", which is not a prefix match. An IOException while resolving counts as
     * outside.
     */
    private static boolean dentroDaPasta( String base , String caminho ) {
        try {
            String baseCanonica = new File( base ).getCanonicalPath() + File.separator;
            return new File( caminho ).getCanonicalPath().startsWith( baseCanonica );
        } catch ( IOException e ) {
            return false;
        }
    }

    /**
     * Opens the scenario in EditionActivity, passed as the "cenario" extra, when the camera can be
     * used; otherwise keeps it so the CAMERA_REQUEST_CENARIO permission result can open it.
     */
    public void openCenario( Cenario cenario ) {
        System.out.println( "MainActivity.openCenario " + cenario );

        if (Util.verifyPermissaoCamera( this , CAMERA_REQUEST_CENARIO )){
            Intent intent = new Intent( MainActivity.this , EditionActivity.class );
            intent.putExtra( "cenario" , cenario );
            startActivity( intent );
        }else{
            System.out.println( "CenariosAdapter.onClick NAO TEM PERMISSAO de CAMERA" );
            this.cenario = cenario;
        }
    }

    /**
     * Renders texto as HTML into the txtProgress view of the dialog_progress layout in the dialog
     * opened by startDownloadCenario.
     */
    private void atualizarTextoDialog( AlertDialog dialog , String texto ) {
        TextView txt = dialog.findViewById( R.id.txtProgress );

        System.out.println( "MainActivity.atualizarTextoDialog chegou " + texto );
        Spanned spanned = Html.fromHtml( texto );
        System.out.println( "MainActivity.atualizarTextoDialog saiu : " + spanned );
        txt.setText( spanned );
    }

    /**
     * Puts the dialog in its finished state, with the done icon shown and the progress bar hidden.
     * It also hides the empty-list message, since a scenario now exists, and closes the dialog
     * after 3000 ms unless it was closed already.
     */
    private void dialogShowDone( final AlertDialog dialog  , String texto ){
        atualizarTextoDialog( dialog , texto );
        dialog.findViewById( R.id.imgDone ).setVisibility( View.VISIBLE );
        dialog.findViewById( R.id.progressBar ).setVisibility( View.GONE );
        findViewById( R.id.txtSemCenarios ).setVisibility( View.GONE );

        // The Timer runs on its own thread, so the dismissal is posted back to the UI thread.
        final Timer t = new Timer();
        t.schedule( new TimerTask() {
            @Override
            public void run() {
                // One task only, so its thread ends here.
                t.cancel();
                MainActivity.this.runOnUiThread( new Runnable() {
                    @Override
                    public void run() {
                        if (dialog != null && dialog.isShowing()){
                            System.out.println( "MainActivity.run FECHANDO DIALOG" );
                            dialog.dismiss();
                        }else{
                            System.out.println( "MainActivity.run JA ESTAVA FECHADO DIALOG" );
                        }
                    }
                } );
            }
        } , 3000 );
    }

    /**
     * Step one: fetches the scenario's JSON info for the scanned id. On success it stores the
     * description under the key pastaNoCelular and the hashtag under pastaNoCelular plus
     * "HashTag", then starts the zip download. On error it closes the dialog and shows the error
     * message.
     */
    private void acessarInfoCenario( String cenarioId  , AlertDialog dialog) {
        TaskJSONInfo json = new TaskJSONInfo();
        json.setTaskListener( new TaskListener() {
            @Override
            public void progressUpdate( int progress ) {
            }

            @Override
            public void endSucess() {
                TaskJSONInfo.JSONCenario jsonInfo = json.getResult();
                System.out.println( "MainActivity.endSucess " + jsonInfo  );
                Persistence.storeKeyWithValue( MainActivity.this , jsonInfo.pastaNoCelular , jsonInfo.descricaoCenario );
                Persistence.storeKeyWithValue( MainActivity.this , jsonInfo.pastaNoCelular+"HashTag" , jsonInfo.hashTag );
                atualizarTextoDialog( dialog , getString( R.string.step_1_cenario_download_info , jsonInfo.descricaoCenario ) );

                downloadZip( jsonInfo , dialog );
            }

            @Override
            public void executeError( Throwable error ) {
                fecharDialog( dialog );
                showErrorMessage( getString(R.string.cenario_erro_acessar) , error.getLocalizedMessage() );
            }
        } );
        json.execute( cenarioId );

        System.out.println( "MainActivity.onClick " );
    }

    /**
     * Step two: downloads urlZip to files/FOLDER_ROOT_NAME/TEMP_ZIP_FILE/pastaNoCelular.zip. The
     * folder name from the JSON goes through dentroDaPasta first, so a name that resolves outside
     * the temp folder stops the chain with an error that shows the name.
     */
    private void downloadZip( TaskJSONInfo.JSONCenario jsonInfo , AlertDialog dialog ){
        String path = getFilesDir().getAbsolutePath() + File.separator+CenarioUtil.FOLDER_ROOT_NAME+File.separator+CenarioUtil.TEMP_ZIP_FILE+File.separator;
        String downloadFilePath = path+jsonInfo.pastaNoCelular+".zip";
        if ( !dentroDaPasta( path , downloadFilePath ) ){
            fecharDialog( dialog );
            showErrorMessage( getString(R.string.cenario_erro_download) , jsonInfo.pastaNoCelular );
            return;
        }
        File downloadedZipFile = new File( downloadFilePath );
        File pathFile = new File( path );
        // Creates the temp folder the first time a download runs.
        if ( !pathFile.exists() ){
            pathFile.mkdirs();
        }

        TaskDownloadFile taskDown = new TaskDownloadFile( downloadFilePath );
        taskDown.setTaskListener( new TaskListener() {
            @Override
            public void progressUpdate( int progress ) {
            }

            @Override
            public void endSucess() {
                // getResult gives the path of the saved file, which the extraction step reads.
                String resultPath = taskDown.getResult();
                System.out.println( "MainActivity.downloadZip.endSucess : " + resultPath );
                // Extraction runs in its own task, so the step 3 text set below shows while it
                // runs, and the step 4 text replaces it on success.
                extractZip( downloadedZipFile , resultPath , jsonInfo , dialog );

                atualizarTextoDialog( dialog , getString( R.string.step_3_cenario_download_zip , jsonInfo.descricaoCenario ) );

                try {
                    System.out.println( "MainActivity.endSucess DEFININDO USER PROPERTY |" + jsonInfo.pastaNoCelular +"|" );
                    // Subscribes to a messaging topic named after the scenario folder so messages
                    // sent to that topic reach this device; any throwable is only printed, so the
                    // download still counts as finished.
                    FirebaseMessaging.getInstance().subscribeToTopic(jsonInfo.pastaNoCelular);
                    System.out.println( "MainActivity.endSucess USER PROPERTY OK" );
                }catch( Throwable t ){
                    t.printStackTrace();
                }
            }

            @Override
            public void executeError( Throwable error ) {
                fecharDialog( dialog );
                showErrorMessage( getString(R.string.cenario_erro_download) , error.getLocalizedMessage() );
                // Removes whatever part of the zip was written before the failure.
                downloadedZipFile.delete();
            }
        } );

        taskDown.execute( jsonInfo.urlZip );
    }

    /**
     * Step three: unpacks the zip into files/FOLDER_ROOT_NAME/FOLDER_CENARIOS/pastaNoCelular,
     * again rejecting a folder name that resolves outside the scenarios base. On success it
     * deletes the temp zip, shows the done state, allows outside touches to close the dialog and
     * reloads the grid. Every failure path deletes the zip too.
     */
    private void extractZip( File downloadedZipFile , String zipFile , TaskJSONInfo.JSONCenario jsonInfo ,  AlertDialog dialog ) {
        String basePath = getFilesDir().getAbsolutePath() + File.separator+CenarioUtil.FOLDER_ROOT_NAME+File.separator+CenarioUtil.FOLDER_CENARIOS;
        String path = basePath+File.separator+jsonInfo.pastaNoCelular;
        if ( !dentroDaPasta( basePath , path ) ){
            fecharDialog( dialog );
            showErrorMessage( "Erro ao acessar cenário" , jsonInfo.pastaNoCelular );
            downloadedZipFile.delete();
            return;
        }
        File pathFile = new File( path );
        if ( !pathFile.exists() ){
            pathFile.mkdirs();
        }

        TaskZipExtract zipExtract = new TaskZipExtract( path );
        zipExtract.setTaskListener( new TaskListener() {
            @Override
            public void progressUpdate( int progress ) {
            }

            @Override
            public void endSucess() {
                String output = zipExtract.getResult();
                System.out.println( "MainActivity.extractZip.endSucess : " + output );

                boolean deletou = downloadedZipFile.delete();
                System.out.println( "MainActivity.extractZip.endSucess deletou arquivo : " + downloadedZipFile.getAbsolutePath() + " ? " + deletou );

                dialogShowDone( dialog , getString( R.string.step_4_cenario_download_pronto , jsonInfo.descricaoCenario ) );
                dialog.setCanceledOnTouchOutside( true );

                RecyclerView recyclerView = findViewById( R.id.recycler_Cenarios );
                CenariosAdapter adapter = (CenariosAdapter)recyclerView.getAdapter();
                // The list is read again from storage rather than appended to, so the grid matches
                // what CenarioUtil finds on disk.
                adapter.setCenarioList( CenarioUtil.getListaCenarios( MainActivity.this ) );
                recyclerView.getAdapter().notifyDataSetChanged();
            }

            @Override
            public void executeError( Throwable error ) {
                fecharDialog( dialog );
                showErrorMessage( "Erro ao acessar cenário" , error.getLocalizedMessage() );
                downloadedZipFile.delete();
            }
        } );

        zipExtract.execute( zipFile );
    }
}
