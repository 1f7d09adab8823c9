/*
 * Unpacks the zip file named in params[0] into destinationFolder on a background thread. It
 * returns that folder on success, or null after any exception, which is kept in erro.
 * onPostExecute stores the value as the result and calls endSucess, or executeError when erro is
 * set, in each case only if a listener is set.
 */
package br.com.elmera.aplicativo.task;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Extrai um arquivo zip
 */
public class TaskZipExtract extends AsyncTask<String, Integer, String> {

    private String destinationFolder;
    private String result;
    private Throwable erro;

    public String getResult() {
        return result;
    }

    private TaskListener taskListener;

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public TaskZipExtract(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    @Override
    protected String doInBackground(String... params) {
        InputStream is = null;
        FileOutputStream fout = null;
        try {
            String zipFile = params[0];

            ZipInputStream zis;

            String filename;
            is = new FileInputStream(zipFile);
            zis = new ZipInputStream(new BufferedInputStream(is));
            ZipEntry ze;
            byte[] buffer = new byte[1024];
            int count;

            while ((ze = zis.getNextEntry()) != null) {
                // zapis do souboru
                filename = ze.getName();

                // ignora entradas que sairiam da pasta de destino
                File target = new File(destinationFolder + File.separator + filename);
                // Entries whose resolved path is not inside the destination folder, such as one
                // named with a leading "../", are skipped silently.
                if (!target.getCanonicalPath().startsWith(new File(destinationFolder).getCanonicalPath() + File.separator)) {
                    continue;
                }

                // Need to create directories if not exists, or
                // it will generate an Exception...
                if (ze.isDirectory()) {
                    // Directory entries only create their folders; they have no data to write.
                    target.mkdirs();
                    continue;
                }

                // Any exception from here on ends the whole extraction: entries already written
                // stay on disk and the task returns null.
                fout = new FileOutputStream(target);

                // cteni zipu a zapis
                while ((count = zis.read(buffer)) != -1) {
                    fout.write(buffer, 0, count);
                }

                // read returned -1 at the end of this entry, not of the archive; closing the entry
                // lets getNextEntry move on to the next one.
                fout.close();
                zis.closeEntry();
            }
            zis.close();
            return destinationFolder;
        } catch (Throwable e) {
            e.printStackTrace();
            erro = e;
        } finally {
            // Closes what an error left open; closing twice does nothing.
            try {
                if (fout != null)
                    fout.close();
                if (is != null)
                    is.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    @Override
    protected void onPostExecute(String result) {
        this.result = result;
        if (result != null) {
            if (taskListener != null)
                taskListener.endSucess();
        } else if (result == null && erro != null) {
            if (taskListener != null)
                taskListener.executeError(erro);
        }
    }

}
