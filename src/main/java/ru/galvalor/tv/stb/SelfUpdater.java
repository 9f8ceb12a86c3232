/*
 * Streams the APK at urls[0] into the file set by setApkPath on a background thread. It publishes
 * a percentage, which onProgressUpdate writes to the activity's progress bar on the UI thread.
 * setContext and setApkPath must both come before execute. startUpdater on success and updateError
 * on failure are both called from the background thread.
 */
package ru.galvalor.tv.stb;

import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

// Downloads the new APK in the background, moving the progress bar, then hands it to startUpdater
public class SelfUpdater extends AsyncTask<String, Integer, Void> {
    private MainActivity mActivity;
    private String mApkPath;

    public void setContext(MainActivity activity) {
        mActivity = activity;
    }

    public void setApkPath(String apkPath) {
        mApkPath = apkPath;
    }

    @Override
    protected Void doInBackground(String... urls) {
        File apk = new File(mApkPath);
        try (InputStream in = new URL(urls[0]).openStream(); OutputStream out = new FileOutputStream(apk)) {
            byte[] buffer = new byte[8192];
            long total = 0;
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
                total += read;
                // With fileUpdateSize 7, as in the test's list, and 7 bytes read, this gives 700 /
                // 7 = 100. A body larger than the listed size pushes the value past 100.
                publishProgress((int) (100 * total / mActivity.fileUpdateSize));
            }
        } catch (Exception e) {
            e.printStackTrace();
            mActivity.updateError();
            return null;
        }
        // Reached only after both streams have closed, so the file is complete when handed over.
        mActivity.startUpdater(apk);
        return null;
    }

    @Override
    protected void onProgressUpdate(Integer... progress) {
        mActivity.mProgressbar.setProgress(progress[0]);
    }
}
