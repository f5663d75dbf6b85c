/*
 * Queues scanned codes and posts them in batches as JSON to a report URL, keeping the queue in a
 * file so it survives restarts. reportCode appends a code stamped with the local date and zero
 * coordinates, saves the queue, then tries to send. update tries again when a GlobalManager
 * notifies while the user is authenticated. A send starts only when the device is online, the user
 * is authenticated, the queue is non-empty and no earlier task is running. On a response whose
 * status is 0, the batch is removed and the queue saved again.
 */
package com.melsalor.verogram;

import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

final class ResultReporter implements Observer
{
    /**
     * Created on the first call to sharedReporter and then reused.
     */
    private static ResultReporter sharedReporter;
    private String repCodesFileName = "repScores.data";

    private ArrayList<SerializableCode> codesToReport;
    /**
     * Set false when a task starts and true again at the end of onPostExecute; while false,
     * sendCodes starts nothing.
     */
    private Boolean asyncTaskIsCompleted;

    private ResultReporter()
    {
        codesToReport = new ArrayList<SerializableCode>();
        asyncTaskIsCompleted = true;
        // Restores any queue saved by an earlier run, replacing the empty list made above.
        loadSavedCodes();
    }


    @Override
    public void update(Observable observable, Object data)
    {
        System.out.println("update(" + observable +","+ data + ");");

        // Notifications from any other Observable are ignored.
        if ( observable instanceof GlobalManager )
            if ( GlobalManager.userIsAuthenticated )
                resendCodes();
    }

    static ResultReporter sharedReporter()
    {
        if ( sharedReporter == null )
            sharedReporter = new ResultReporter();

        return sharedReporter;
    }

    void reportCode( CodeStruct r )
    {
        try
        {
            SerializableCode tmpLastCode = new SerializableCode();
            tmpLastCode.code = r.content;
            // Coordinates are always stored as 0.0 here.
            tmpLastCode.lat = 0.0;
            tmpLastCode.lon = 0.0;
            tmpLastCode.date = GlobalManager.getSharedManager().getLocalDate();

            codesToReport.add(tmpLastCode);

            // Saving before sending keeps the new code on disk even if the send fails or the
            // process ends.
            save();
            sendCodes();
        }
        catch (Exception e)
        {
            // Any exception while queueing is only logged, so a caller never sees a failure.
            Log.e("ResultReporter",  "Code report failure! Exception:", e);
        }
    }

    private void resendCodes()
    {
        sendCodes();        // if codes to send are available, this function will send it
    }

    private void sendCodes()
    {
        if (  ConnectionDetector.isConnectingToInternet(AppContext.context()) ) {
            if ( GlobalManager.userIsAuthenticated && codesToReport.isEmpty() == false && asyncTaskIsCompleted )
            {
                asyncTaskIsCompleted = false;
                CodesReportingTask reportingTask;
                reportingTask = new CodesReportingTask();
                // The argument is ignored by doInBackground.
                reportingTask.execute("");
            }
        }

    }


    private void save()
    {
        // An empty queue deletes the file instead of writing an empty list, so loadSavedCodes
        // finds nothing next time.
        if ( codesToReport.isEmpty() == false )
            FSUtils.writeSerialiezableObjToFS(codesToReport, repCodesFileName);
        else
            FSUtils.removeFileFromFS(repCodesFileName);
    }


    @SuppressWarnings("unchecked")
    private void loadSavedCodes()
    {
        if (FSUtils.fileExist(repCodesFileName))
            codesToReport = (ArrayList<SerializableCode>) FSUtils.readSerializeableObjFromFS(repCodesFileName);

        // Covers a saved file that reads back as null.
        if (codesToReport == null)
            codesToReport = new ArrayList<SerializableCode>();
    }


    /**
     * Returns the response body, or null when form encoding or the request fails;
     * BasicResponseHandler throws for status codes of 300 or more, which also gives null.
     */
    private static String requestUrlViaPOST(String url, List<NameValuePair> paramPairs) {

        HttpClient httpClient = new DefaultHttpClient();
        HttpPost httpPost = new HttpPost(url);

        String response = null;

        try {
            httpPost.setEntity(new UrlEncodedFormEntity(paramPairs));
        }
        catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
            return response;
        }

        try {
            BasicResponseHandler responseHandler = new BasicResponseHandler();

            response = httpClient.execute(httpPost, responseHandler, GlobalManager.getSharedManager().getHttpContext());
        } catch (IOException e) {
            e.printStackTrace();
        }

        return response;
    }


    /**
     * Returns null instead of throwing when the field is missing or cannot be read as a string.
     */
    private String tryToGetStringFromJSONObject(JSONObject obj, String field)
    {
        String result = null;

        try {
            result = obj.getString(field);
        }
        catch (Exception e)
        {
            // nothing to do;
        }

        return result;
    }


    private class CodesReportingTask extends AsyncTask<String, Void, String>
    {
        // The batch is copied on the main thread when the task is made, so reportCode may add to
        // the shared list while this batch is sent.
        private final ArrayList<SerializableCode> sentCodes = new ArrayList<SerializableCode>(codesToReport);

        @Override
        protected String doInBackground(String... lockData)
        {
            JSONArray jsonArray = new JSONArray();

            for ( SerializableCode code : sentCodes )
            {
                code.convertLocalTimeToServerTime();

                try {
                    jsonArray.put(code.toJSON());
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            String mainData;
            mainData = jsonArray.toString();

            Log.e("Sending stored codes. ", mainData);

            String url = Config.CODE_REPORT_URL;
            String httpResponse = null;

            List<NameValuePair> paramPairs = new ArrayList<NameValuePair>(1);
            // The whole batch goes in one form field named codes, holding the JSON array as text.
            paramPairs.add(new BasicNameValuePair("codes", mainData));

            httpResponse = requestUrlViaPOST(url, paramPairs);

            return httpResponse;
        }


        @Override
        protected void onPostExecute(String result) {
            if ( isCancelled() )
                return;

            // Stays -1 when result is null, so nothing is removed and the batch waits for the next
            // try.
            int errorCode = -1;

            if (result != null) {
                try {
                    Log.e("Error:", "Code reporting response:  " + result);
                    JSONObject jsnobject = new JSONObject(result);

                    String errorCodeStr = tryToGetStringFromJSONObject(jsnobject, "status");
                    // A missing status gives null here, which makes parseInt throw
                    // NumberFormatException; it is caught below and the queue is kept.
                    errorCode = Integer.parseInt(errorCodeStr);

                    // Any other status keeps the batch queued; a status of "1" leaves every code
                    // for a later resend.
                    if ( errorCode == 0 ) {
                        // Removes only the codes of this batch; codes added after it started stay.
                        codesToReport.removeAll(sentCodes);
                        save();
                    }

                } catch (JSONException | NumberFormatException e) {
                    e.printStackTrace();
                }
            }

            // Reached after success, error status or a parse failure, so the next reportCode or
            // update can start a new send.
            asyncTaskIsCompleted = true;
        }
    }

} // end class ResultReporter
