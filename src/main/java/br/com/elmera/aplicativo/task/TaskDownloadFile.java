package br.com.elmera.aplicativo.task;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

public class TaskDownloadFile extends AsyncTask<String, Integer, String> {

    private String downloadLocation;
    private File file;

    private String result;
    private Throwable erro;

    private TaskListener taskListener;

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    public TaskDownloadFile(String downloadLocation) {
        this.downloadLocation = downloadLocation;
    }


    @Override
    protected void onPreExecute() {
        super.onPreExecute();
    }

    /**
     * Downloads fileUrl[0] to downloadLocation and returns that path. On failure it returns null
     * and keeps the exception in erro for onPostExecute.
     */
    @Override
    protected String doInBackground(String... fileUrl) {
        int count;
        InputStream input = null;
        OutputStream output = null;
        try {
            URL url = new URL(fileUrl[0]);
            URLConnection connection = url.openConnection();
            connection.connect();
            // getting file length
            int lengthOfFile = connection.getContentLength();
            System.out.println("TaskDownloadFile.doInBackground tamanho do arquivo " + lengthOfFile);
            // input stream to read file
            input = new BufferedInputStream(url.openStream());

            // Output stream to write file
            file = new File(downloadLocation);
            System.out.println("TaskDownloadFile.doInBackground download : " + url + " file : " + file.getAbsolutePath());
            // Any existing file is replaced, not appended to.
            if (file.exists())
                file.delete();

            output = new FileOutputStream(file);

            byte data[] = new byte[1024];

            long total = 0;

            while ((count = input.read(data)) != -1) {
                total += count;

                output.write(data, 0, count);
                // Percentage of the reported length, computed in long arithmetic: 512 of 2048
                // bytes gives 25. It is only published when a listener is set and the length is known.
                if (taskListener != null && lengthOfFile > 0)
                    publishProgress((int) ((total * 100) / lengthOfFile));
            }
            output.flush();

            output.close();
            input.close();
            return downloadLocation;
        } catch (Throwable e) {
            e.printStackTrace();
            erro = e;
        } finally {
            // Closes what an error left open; closing twice does nothing.
            try {
                if (output != null)
                    output.close();
                if (input != null)
                    input.close();
            } catch (IOException ignored) {
            }
        }
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        if (taskListener != null)
            taskListener.progressUpdate(progress[0]);
    }

    public String getResult() {
        return result;
    }

    @Override
    protected void onPostExecute(String filePath) {
        this.result = filePath;
        // A returned path means success; null comes only from the catch, so erro is set in that
        // case.
        if (filePath != null) {
            if (taskListener != null)
                taskListener.endSucess();
        } else if (filePath == null && erro != null) {
            if (taskListener != null)
                taskListener.executeError(erro);
        }
    }

}
