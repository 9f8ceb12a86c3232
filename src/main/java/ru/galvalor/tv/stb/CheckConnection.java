/*
 * Probes one URL off the UI thread and reports the outcome to a ConnectionChecker. setContext must
 * be called before execute, because onPostExecute runs on the UI thread and calls mChecker
 * directly.
 */
package ru.galvalor.tv.stb;

import android.os.AsyncTask;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

// Asks the middleware in the background; an HTTP 2xx answer means it works
public class CheckConnection extends AsyncTask<String, Void, Boolean> {
    private String TAG = "MOOVI checkconnection";
    private ConnectionChecker mChecker;

    public void setContext(ConnectionChecker checker) {
        mChecker = checker;
    }

    @Override
    protected Boolean doInBackground(String... urls) {
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            connection.setConnectTimeout(5000);
            int code = connection.getResponseCode();
            Log.d(TAG, urls[0] + " answered " + code);
            // Integer division keeps only the hundreds digit. For example, 204 / 100 is 2, which
            // gives true, while 301 and 404 give 3 and 4, which give false.
            return code / 100 == 2;
        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, including a connect timeout or an unreachable host, counts as a failed
            // check.
            return false;
        }
    }

    @Override
    protected void onPostExecute(Boolean ok) {
        if (ok) mChecker.checkConnectionOk();
        else mChecker.checkConnectionFailed();
    }
}
