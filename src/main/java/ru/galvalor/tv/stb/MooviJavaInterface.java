/*
 * Bridges the web page to MainActivity. Each method marked for JavaScript passes its work to
 * runOnUi, which posts it to the UI thread, where it drives the activity's player, screen setup or
 * aspect. The player is created on the first play and kept in the activity's mPlayer field, which
 * this class and the activity share. release cuts the link to the activity, so later page calls do
 * nothing.
 */
package ru.galvalor.tv.stb;

import android.content.pm.PackageManager;
import android.webkit.JavascriptInterface;

import ru.galvalor.tv.stb.players.MooviPlayer;

// The web UI's window.MooviApp; its calls run on the UI thread
public class MooviJavaInterface {
    private MainActivity mActivity;

    public MooviJavaInterface(MainActivity activity) {
        mActivity = activity;
    }

    public String getVersion() {
        try {
            return mActivity.getPackageManager().getPackageInfo(mActivity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return "";
        }
    }

    // After release the page's calls are ignored
    public void release() {
        mActivity = null;
    }

    private void runOnUi(final Runnable action) {
        // The activity is checked twice: here, so nothing is posted after release, and again
        // inside the posted runnable, because release can come between posting and running.
        if (mActivity == null) return;
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (mActivity != null) action.run();
            }
        });
    }

    @JavascriptInterface
    public void setupScreen(final int width, final int height) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                mActivity.setupScreen(width, height);
            }
        });
    }

    @JavascriptInterface
    public void play(final String url) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // A player is built only when none exists yet, for example after the activity has
                // cleared mPlayer. Later plays reuse it with the new url.
                if (mActivity.mPlayer == null) {
                    mActivity.mPlayer = new MooviPlayer(mActivity);
                    mActivity.showPlayerChangeNotification();
                }
                mActivity.mPlayer.play(url);
            }
        });
    }

    @JavascriptInterface
    public void stop() {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                if (mActivity.mPlayer != null) mActivity.mPlayer.stop();
            }
        });
    }

    @JavascriptInterface
    public void setAspect(final String name) {
        runOnUi(new Runnable() {
            @Override
            public void run() {
                // The aspect is stored statically first, so a player created later picks it up on
                // its first size report.
                MainActivity.currentAspect = name;
                if (mActivity.mPlayer != null) mActivity.mPlayer.updateSize();
            }
        });
    }
}
