/*
 * Fetches JSON text from the URL in params[0] through HttpHandler and parses it on the background
 * thread. onPostExecute then copies four string fields into a JSONCenario, keeps it as the result
 * and calls the listener. Any failure ends in executeError, and getResult stays null.
 */
package br.com.elmera.aplicativo.task;

import android.os.AsyncTask;

import br.com.elmera.aplicativo.HttpHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class TaskJSONInfo extends AsyncTask<String, Void, JSONObject> {

    private JSONCenario result;
    private TaskListener taskListener;
    private Throwable error;

    public JSONCenario getResult() {
        return result;
    }

    public void setTaskListener(TaskListener taskListener) {
        this.taskListener = taskListener;
    }

    @Override
    protected JSONObject doInBackground(String... params) {
        String url = params[0];
        HttpHandler httpHandler = new HttpHandler();
        JSONObject jsonObject = null;
        String jsonStr = null;
        try {
            jsonStr = httpHandler.makeServiceCall(url);
            // An exception from the call or from parsing is kept in error and null is returned,
            // which onPostExecute treats as failure.
            jsonObject = new JSONObject(jsonStr);
        } catch (Exception e) {
            e.printStackTrace();
            error = e;
        }
        return jsonObject;
    }

    @Override
    protected void onPostExecute(JSONObject jsonObject) {
        // taskListener is called here without a null check, so setTaskListener must come before
        // the task finishes.
        if (jsonObject != null) {
            try {
                // getString throws JSONException when a key is absent, so one missing field fails
                // the whole result.
                JSONCenario jsonCenario = new JSONCenario(
                        jsonObject.getString("pastaNoCelular"),
                        jsonObject.getString("urlZip"),
                        jsonObject.getString("descricaoCenario"),
                        jsonObject.getString("hashtag")
                );
                result = jsonCenario;
                taskListener.endSucess();
            } catch (JSONException e) {
                e.printStackTrace();
                taskListener.executeError(e);
            }
        } else {
            taskListener.executeError(error);
            System.out.println("TaskJSONInfo.onPostExecute TRATAR ERRO");
        }
    }

    /**
     * The "hashtag" key is stored in the hashTag field.
     */
    public class JSONCenario {
        public String pastaNoCelular;
        public String urlZip;
        public String descricaoCenario;
        public String hashTag;

        @Override
        public String toString() {
            return "JSONCenario{" +
                    "pastaNoCelular='" + pastaNoCelular + '\'' +
                    ", urlZip='" + urlZip + '\'' +
                    ", descricaoCenario='" + descricaoCenario + '\'' +
                    '}';
        }

        public JSONCenario(String pastaNoCelular, String urlZip, String descricaoCenario, String hashTag) {
            this.pastaNoCelular = pastaNoCelular;
            this.urlZip = urlZip;
            this.descricaoCenario = descricaoCenario;
            this.hashTag = hashTag;
        }
    }
}
