/*
 * Runs a full-screen WebView shell for a set-top box and bridges its web interface to Android.
 * onCreate binds the views once, and each onResume builds a fresh WebView client and JavaScript
 * bridge, registers a network receiver and starts two one-shot timers. The first timer probes the
 * API and loads either the Android page or EmergencyScreen through the ConnectionChecker
 * callbacks. The second starts the self-update chain: checkNewApk, then checkUpdateFinished, then
 * downloadNewApk, then startUpdater. onPause tears the player, bridge, timers and receiver down
 * again, so every resource set in onResume must be released there as well. Key presses and network
 * changes reach the page as calls into the JavaScript Device object.
 */
package ru.galvalor.tv.stb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Timer;
import java.util.TimerTask;

import ru.galvalor.tv.stb.players.MooviPlayer;

public class MainActivity extends AppCompatActivity implements ConnectionChecker {
    public WebView mWebView;
    public ImageView mLoading;
    public MooviPlayer mPlayer = null;
    public TextView mVideoNotificator;
    public final static String homePage = "file:///android_asset/widget2/index.html";
    public final static String androidPage = "file:///android_asset/widget2/index_android.html";
    public final static String smartApi = "http://api.stb-vendor.example/tvmiddleware/api/version";
    private MooviWebViewClient mWebViewClient;
    private MooviJavaInterface mMooviJavaInterface;
    public  ProgressBar                 mProgressbar;
    public LinearLayout mProgressbarContainer;
    /**
     * Expected update size, kept at this default unless showDownloadProgressBar receives a
     * positive size.
     */
    public int fileUpdateSize = 77000000;
    private String TAG = "MOOVI mainactivity";
    private Timer updateTimer = null;
    private Timer checkTimer = null;
    private AlertDialog mAlertDialog;
    private BroadcastReceiver broadcastReciever;
    /**
     * Both flags are reset to false on every onResume, so each resumed session starts from a
     * cleared state.
     */
    public boolean interruptLoading = false;
    public boolean interfaceLoaded = false;

    public final static String ASPECT_AUTO = "auto";
    public final static String ASPECT_WIDE = "wide";
    public final static String ASPECT_HUGE = "huge";
    public final static String ASPECT_ORIGINAL = "original";
    /**
     * Static, so one aspect setting is shared by every instance of the activity; it holds one of
     * the four constants above.
     */
    public static String currentAspect = ASPECT_AUTO;

    RequestQueue volleyQueue;
    /**
     * Set at the end of onCreate so the anonymous TimerTask in onResume can pass the activity,
     * because inside that task "this" is the task itself.
     */
    MainActivity that;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        
        setContentView(R.layout.activity_main);
        // A single Volley queue for the activity's lifetime, handed out through getVolley.
        volleyQueue = Volley.newRequestQueue(this);
        mWebView = findViewById(R.id.webView);
        mLoading = findViewById(R.id.loading);
        mVideoNotificator = findViewById(R.id.playerNotificator);
        mProgressbar = findViewById(R.id.progressBar);
        mProgressbarContainer = findViewById(R.id.progressBarContainer);
        mProgressbarContainer.setVisibility(View.GONE);
        
        that = this;
    }

    @Override
    protected void onPause() {
        // При приостановлении приложения ресурски
        try {
            // stop and release sit in separate try blocks, so release still runs if stop throws;
            // mPlayer is then dropped and the next session starts without a player.
            if (mPlayer != null) mPlayer.stop();
        } catch ( Exception e) {
            e.printStackTrace();
        }
        try {
            if (mPlayer != null) mPlayer.release();
        } catch (Exception e) {
            e.printStackTrace();
        }

        mPlayer = null;
        mWebView.clearCache(true);
        // Loading about:blank unloads the current page, and with it any scripts running there,
        // while the activity is paused.
        mWebView.loadUrl("about:blank");
        mMooviJavaInterface.release();
        mMooviJavaInterface = null;
        mWebViewClient = null;
        if (updateTimer != null) updateTimer.cancel();
        if (checkTimer != null) checkTimer.cancel();
        try {
            // Unregistering a receiver that was never registered throws IllegalArgumentException,
            // which is caught here so the rest of onPause still runs.
            unregisterReceiver(broadcastReciever);
        } catch(Exception e) {
            e.printStackTrace();
        }
        broadcastReciever = null;
        
        super.onPause();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // При восстановлении приложения задающиеся ресурсы
        mLoading.setVisibility(View.VISIBLE);
        mWebView.setVisibility(View.INVISIBLE);

        interruptLoading = false;
        interfaceLoaded = false;
        // A new client and a new bridge are created on each resume because onPause nulled and
        // released the previous ones.
        mWebViewClient = new MooviWebViewClient(this);
        mWebView.setWebViewClient(mWebViewClient);
        mWebView.setInitialScale(100);
        
        mWebView.getSettings().setJavaScriptEnabled(true);
        mWebView.getSettings().setSupportMultipleWindows(false);
        mWebView.setBackgroundColor(Color.TRANSPARENT);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            mWebView.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        else {
            mWebView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
        
        mWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        mWebView.getSettings().setRenderPriority(WebSettings.RenderPriority.HIGH);
        mMooviJavaInterface = new MooviJavaInterface(this);
        mWebView.addJavascriptInterface(mMooviJavaInterface, "MooviApp");
        // The user agent becomes "version: <bridge version> app_type:su; " followed by the
        // platform default, so the server can identify the app build.
        mWebView.getSettings().setUserAgentString("version: " + mMooviJavaInterface.getVersion() + " app_type:su; " + WebSettings.getDefaultUserAgent(this));
        
        checkTimer = new Timer();
        // Fires once after 1 s on the Timer's background thread and runs CheckConnection against
        // smartApi; the result comes back through checkConnectionOk or checkConnectionFailed.
        checkTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                CheckConnection checkConn = new CheckConnection();
                checkConn.setContext(that);
                checkConn.execute(smartApi);
            }
        }, 1000);
        
        // Checking updates after 10 seconds
        updateTimer = new Timer();
        // Fires once after 10 s; checkNewApk is therefore called from the timer thread, not the UI
        // thread.
        updateTimer.schedule(new TimerTask(){
            @Override
            public void run() {
                Log.d(TAG, "Start firmware updator");
                checkNewApk();
            }
        }, 10000);

        // Track connection changes
        broadcastReciever = new BroadcastReceiver() {

            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "network broadcast recieve message: " + intent.getAction());

                // Если сеть
                if (intent.getAction().equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                    ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
                    if (cm != null) {
                        // Reports true as soon as any network is CONNECTED and returns early; only
                        // when none is connected does the false call below run.
                        NetworkInfo[] info = cm.getAllNetworkInfo();
                        if (info != null) {
                            for (int i = 0; i < info.length; i++) {
                                if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                                    Log.d(TAG, "network is connected");
                                    mWebView.loadUrl("javascript:Device.onNetworkChanged(true)");

                                    return;
                                }
                            }
                        }
                    }

                    Log.d(TAG, "network disconnects");
                    mWebView.loadUrl("javascript:Device.onNetworkChanged(false)");
                }
            }

        };
        IntentFilter intFilter = new IntentFilter();
        intFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        registerReceiver(broadcastReciever, intFilter);
        
    }

    // Настроечник экрана
    public void setupScreen(int currentWidth, int currentHeight) {
        DisplayMetrics metrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // Integer arithmetic: for a page width of 1280 on a 1920-pixel display, 100 * 1280 / 1920
        // = 66, so the page is shown at 66 % and fills the screen width.
        int scalePercent = 100 * currentWidth / metrics.widthPixels;
        mWebView.setInitialScale(scalePercent);
        mWebView.loadUrl(homePage);
    }

    // Показывает название текущего плеера на 5 секунд
    public void showPlayerChangeNotification() {
        // mPlayer must be non-null here, or getId throws.
        mVideoNotificator.setText(mPlayer.getId());
        mVideoNotificator.setVisibility(View.VISIBLE);
        final Timer timer = new Timer();
        timer.schedule(new TimerTask () {
            @Override
            public void run() {
                // The timer cancels itself after its single run, and the hide step goes through
                // runOnUiThread because the timer thread may not touch views.
                timer.cancel();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        mVideoNotificator.setVisibility(View.GONE);
                    }
                });
            }
        }, 5000);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d(TAG, "key " + keyCode + " pressed");
        // Back reaches onBackPressed through the default handling
        if (keyCode == KeyEvent.KEYCODE_BACK) return super.onKeyDown(keyCode, event);
        // Every key except Back is forwarded as its raw Android key code and consumed by returning
        // true, so the page alone decides what keys do.
        mWebView.loadUrl("javascript:Device.appKeyDown(" + keyCode + ")");
        return true;
    }

    @Override
    public void onBackPressed() {
        Log.d(TAG, "key BACK (code 27) pressed");
        // super is not called, so Back never finishes the activity; the page receives code 27 and
        // handles it.
        mWebView.loadUrl("javascript:Device.appKeyDown(27)");
    }

    public void checkNewApk() {
        CheckUpdater updater = new CheckUpdater();
        updater.setContext(this);
        // The update list URL comes from a string resource; CheckUpdater is expected to report
        // back through checkUpdateFinished.
        updater.execute(getString(R.string.moovi_update_xml));
    }

    public void checkUpdateFinished(ArrayList<AppVersion> appList) {

        final AppVersion lastVersion;
        String myVersion = "";
        PackageManager manager = null;
        try {
            manager = getApplicationContext().getPackageManager();
            PackageInfo info = manager.getPackageInfo(getPackageName(), 0);
            myVersion = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // An empty version name, either from a missing package or from a versionName that really
        // is empty, is reported as an update error with no comparison.
        if (myVersion.equals(""))
            updateError();
        else
        try {
            // The last entry of appList is taken as the newest version; an empty list throws here
            // and lands in the catch below as updateError.
            lastVersion = appList.get(appList.size()-1);
            // first differing part decides
            String[] lastParts = lastVersion.name.split("\\."), myParts = myVersion.split("\\.");
            int intLastVersion = 0, intMyVersion = 0;
            // Parts are compared one by one and the loop stops at the first pair that differs,
            // with a missing part counting as 0. For "1.10.2" against "1.9.5", 1 equals 1, then 10
            // against 9 differs, so the latest version is newer. For "2.0" against "2.0.1", the
            // third pass compares 0 with 1, so it is not newer. A non-numeric part throws
            // NumberFormatException and is reported through updateError.
            for (int i = 0; intLastVersion == intMyVersion && i < Math.max(lastParts.length, myParts.length); i++) {
                intLastVersion = i < lastParts.length ? Integer.parseInt(lastParts[i]) : 0;
                intMyVersion = i < myParts.length ? Integer.parseInt(myParts[i]) : 0;
            }

            Log.d(TAG, "Last version " + lastVersion.name + "; code="+intLastVersion+" (my ver "+intMyVersion+"); " + lastVersion.url);
            // The dialog is shown only when the names differ and the first differing number is
            // larger, so an older server version never prompts a downgrade.
            if (!lastVersion.name.equals(myVersion) && (intLastVersion > intMyVersion)) {
                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.update_header);
                String message = getString(R.string.update_description);
                message = message.replace("{VERSION}", lastVersion.name);
                builder.setMessage(message);
                builder.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {

                        // The Yes button shows the bar sized by the entry's size before starting
                        // the download.
                        showDownloadProgressBar(lastVersion.size);

                        downloadNewApk(lastVersion.url);
                    }
                });
                builder.setNegativeButton(R.string.later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        mAlertDialog.dismiss();
                    }
                });
                mAlertDialog = builder.create();
                mAlertDialog.show();
            }
        } catch(Exception e) {
            updateError();
            e.printStackTrace();
        }
    }
        
    public void downloadNewApk(String url) {
        SelfUpdater updater = new SelfUpdater();
        updater.setContext(this);
        // The APK is written into the app's cache directory under a fixed name, so each download
        // replaces the previous file.
        updater.setApkPath(this.getCacheDir() + "/moovitv.apk");
        updater.execute(url);
    }
    
    public void startUpdater(final File pathToApk) {
        Log.d(TAG, "in mainActivity pathToApk = "+pathToApk.toString());
        Log.d(TAG, "apk.isFile() = " + pathToApk.isFile() + "; "
                + (pathToApk.canRead() == false ? "no read prm" : "can read") + "; "
                + (pathToApk.canWrite() == false ? "no write prm" : "can write") + "; "
                + (pathToApk.canExecute() == false ? "no exec prm" : "can exec"));
        // The bar is hidden through runOnUiThread so this method can be called from a worker
        // thread.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                mProgressbarContainer.setVisibility(View.GONE);
            }
        });
        
        String aPath = pathToApk.toString();

        try {
            String command = "chmod 666 " + aPath;
            Log.d(TAG, command);
            // If exec throws, the error toast is shown but the method still goes on to the install
            // attempt below.
            Runtime.getRuntime().exec(command);
        } catch (IOException e) {
            e.printStackTrace();
            updateError();
        }
        
        try {
            Log.d(TAG, "after chmod apk.isFile() = " + pathToApk.isFile() + "; "
                    + (pathToApk.canRead() == false ? "no read prm" : "can read") + "; "
                    + (pathToApk.canWrite() == false ? "no write prm" : "can write") + "; "
                    + (pathToApk.canExecute() == false ? "no exec prm" : "can exec"));

            // Installation is attempted only when the downloaded archive has the same package name
            // and signatures as the running app; otherwise the user sees the error toast.
            if (!isSignedLikeInstalledApp(aPath)) {
                Log.d(TAG, "apk package or signature does not match installed application");
                updateError();
                return;
            }

            Uri uri = null;
            if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(this, getApplicationContext().getPackageName() + ".provider", pathToApk);
            } else {
                uri = Uri.fromFile(pathToApk);
            }

            Intent promptInstall = new Intent(Intent.ACTION_VIEW);
            promptInstall.setDataAndType(uri, "application/vnd.android.package-archive");
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            promptInstall.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(promptInstall);
        } catch (Exception e) {
            e.printStackTrace();
            updateError();
        }
        
    }
    
    /**
     * Returns false when the archive cannot be parsed, names another package, or carries no
     * signatures. Otherwise Arrays.equals compares both signature arrays element by element and in
     * order. NameNotFoundException propagates to the caller's catch.
     */
    private boolean isSignedLikeInstalledApp(String apkPath) throws PackageManager.NameNotFoundException {
        PackageManager pm = getPackageManager();
        PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
        PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
        if (archive == null || !getPackageName().equals(archive.packageName)) return false;
        if (archive.signatures == null || archive.signatures.length == 0) return false;
        return Arrays.equals(archive.signatures, installed.signatures);
    }

    public void updateError() {
        // Posts to the UI thread so any worker thread in the update chain can report a failure.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(MainActivity.this, getString(R.string.updating_error), Toast.LENGTH_SHORT).show();
            }
        });
    }
    
    public RequestQueue getVolley() {
        return volleyQueue;
    }

    @Override
    public void checkConnectionOk() {
        Log.d(TAG, "Connection OK! Load page.");
        // Called by the connection check after a successful probe; it loads the Android variant of
        // the bundled page rather than homePage.
        mWebView.loadUrl(androidPage);
    }

    @Override
    public void checkConnectionFailed() {
        Log.d(TAG, "Connection failed! Switch to EmergencyScreen.");
        // EmergencyScreen is started on top, and this activity is not finished.
        Intent intent = new Intent(this, EmergencyScreen.class);
        startActivity(intent);
    }

    public void showDownloadProgressBar(int expected) {
        mProgressbarContainer.setVisibility(View.VISIBLE);
        mProgressbar.setProgress(0);
        // A zero or negative expected size keeps the previous fileUpdateSize value.
        if (expected > 0) fileUpdateSize = expected;
    }
}
