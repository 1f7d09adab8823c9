/*
 * Saves the current edition to a file off the UI thread and then opens SaveActivity for it.
 * doInBackground asks the EditionActivity's edition view to write the file and notifies the
 * gallery, keeping any throwable in error. onPostExecute dismisses the progress dialog and either
 * shows that error or starts SaveActivity with the file's URI, its path and the scenario. Both
 * steps reach the activity and dialog through weak references and skip their work once the
 * activity is gone or finishing.
 */
package br.com.elmera.aplicativo;

import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.lang.ref.WeakReference;

public class SaveTask extends AsyncTask<Void, Void, File> {

    private WeakReference<EditionActivity> activityReference;
    private WeakReference<ProgressDialog> dialogReference;

    /**
     * Set on the background thread and read in onPostExecute, which AsyncTask runs on the UI
     * thread after doInBackground returns.
     */
    private Throwable error;

    // only retain a weak reference to the activity
    SaveTask( EditionActivity activity , ProgressDialog dialog ) {
        activityReference = new WeakReference<>( activity );
        dialogReference = new WeakReference<>( dialog );
    }

    @Override
    protected File doInBackground( Void... params ) {
        try {
            EditionActivity editionActivity = activityReference.get();

            if (editionActivity != null && !editionActivity.isFinishing()) {

                File file = editionActivity.getEditionView().saveToFile();

                new Util().notifyGallery( editionActivity , file );
                return file;
            }

        }catch( Throwable t ){
            error = t;
            t.printStackTrace();
        }

        return null;
    }

    @Override
    protected void onPostExecute( final File file) {

        final EditionActivity editionActivity = activityReference.get();
        if (editionActivity != null && !editionActivity.isFinishing()) {

            final ProgressDialog dialog = dialogReference.get();
            if (dialog != null && dialog.isShowing() ) {
                try {
                    // Dismiss can throw IllegalArgumentException when the dialog's window is no
                    // longer attached; that case is caught and printed.
                    dialog.dismiss();
                }catch( IllegalArgumentException e ){
                    e.printStackTrace();
                }

            }else{
                System.out.println( "MyTask.onPostExecute EVITANDO CRASH V2" );
            }

            // An error takes priority: the dialog is shown and SaveActivity is not opened.
            if (error != null){
                System.out.println( "MyTask.onPostExecute MOSTRANDO ERRO" );
                editionActivity.showErrorDialog( error );
            }else

            if ( file == null ) {
                // A null file without an error means the activity was gone or finishing during the
                // background step, so nothing is opened.
                System.out.println( "MyTask.onPostExecute EVITANDO CRASH V1" );
                return;
            }else {
                Intent intent = new Intent( editionActivity , SaveActivity.class );
                intent.setData( Uri.fromFile( file ) );
                intent.putExtra( "filePath" , file.getAbsolutePath() );
                intent.putExtra( "cenario" , editionActivity.getCenario() );
                editionActivity.startActivity( intent );
            }

            super.onPostExecute( file );
        }
    }
}
