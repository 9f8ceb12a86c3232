/*
 * Runs MainActivity under Robolectric with plain HTTP requests routed through the proxy properties
 * to a local server. That server returns files written into a temporary folder, so each test
 * chooses the middleware's answers with serve. Background work is awaited by idling the main
 * looper until a visible answer appears. Tests cover the startup check and web UI load, the
 * emergency screen, key and network forwarding, playback sizing and self-update.
 */
package ru.galvalor.tv.stb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.content.pm.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebViewClient;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;
import java.util.*;

import ru.galvalor.tv.stb.players.MooviPlayer;
import stubs.StubMiddleware;

// MainActivity as Android starts it, against the stub middleware
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    static final String LIST = "tvmiddleware/update/versions.xml";
    File folder;
    HttpServer middleware;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startMiddleware() throws Exception {
        folder = Files.createTempDirectory("middleware").toFile();
        middleware = StubMiddleware.start(folder, 0);
        // HttpURLConnection honours these properties, so a request to any host reaches the local
        // server, which uses only the request's path.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + middleware.getAddress().getPort());
    }

    @After
    public void stopAll() {
        // Pausing releases the activity's player, as the playback test checks. controller stays
        // null in the update tests, which build their activity themselves.
        if (controller != null) controller.pause();
        middleware.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    void serve(String path, String body) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        // An existing file is overwritten, so a test can change an answer between requests.
        Files.write(file.toPath(), body.getBytes());
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    Intent nextStarted() {
        return shadowOf(activity).getNextStartedActivity();
    }

    String lastUrl() {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    // Idles until the app answers: a page, an activity, a dialog or a toast
    void waitForAnswer() throws Exception {
        // Five seconds bound the wait. Each pass sleeps briefly so background threads and the
        // server can answer, then idles to deliver their results. Any of the four signals ends the
        // wait, so the caller must check which one it got.
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(activity).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null
                && ShadowToast.shownToastCount() == 0 && !MainActivity.androidPage.equals(lastUrl())) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            idle();
        }
    }

    @Test
    public void startsAndLoadsWebUiWhenMiddlewareAnswers() throws Exception {
        serve("tvmiddleware/api/version", "1");
        start();
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        assertEquals(View.INVISIBLE, activity.mWebView.getVisibility());
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.mWebView.getSettings().getUserAgentString().startsWith("version: 1.0 app_type:su; "));
        waitForAnswer();
        assertEquals(MainActivity.androidPage, lastUrl());
        ((MooviJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("MooviApp")).setupScreen(1280, 720);
        // setupScreen takes effect at once, because the test thread is the main thread and
        // runOnUiThread then runs the action directly.
        assertEquals(MainActivity.homePage, lastUrl());
        // The WebView here only records urls, so the finish event is fired by hand.
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, MainActivity.homePage);
        assertEquals(View.GONE, activity.mLoading.getVisibility());
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertTrue(activity.interfaceLoaded);
    }

    @Test
    public void opensEmergencyScreenWhenMiddlewareOrPageFails() throws Exception {
        start(); // no version file: 404
        waitForAnswer();
        assertEquals(EmergencyScreen.class.getName(), nextStarted().getComponent().getClassName());

        WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
        // A page error sets interruptLoading, so the finish event that follows must leave the
        // loading view shown and open the emergency screen again.
        client.onReceivedError(activity.mWebView, WebViewClient.ERROR_CONNECT, "refused", MainActivity.homePage);
        client.onPageFinished(activity.mWebView, MainActivity.homePage);
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        assertEquals(EmergencyScreen.class.getName(), nextStarted().getComponent().getClassName());

        TextView message = (TextView) shadowOf(Robolectric.setupActivity(EmergencyScreen.class)).getContentView();
        assertTrue(message.getText().toString().contains("Back"));
    }

    @Test
    public void sendsKeysAndNetworkChangesToDevice() {
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        // The page receives codes of its own: DPAD_UP arrives as 19 and BACK as 27. The key-up
        // that follows leaves the last url unchanged.
        assertEquals("javascript:Device.appKeyDown(19)", lastUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:Device.appKeyDown(27)", lastUrl());

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        // The broadcast reaches the activity only after idle. With the default networks connected
        // the page hears true, and after every network is marked disconnected it hears false.
        assertEquals("javascript:Device.onNetworkChanged(true)", lastUrl());
        for (NetworkInfo info : activity.getSystemService(ConnectivityManager.class).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        idle();
        assertEquals("javascript:Device.onNetworkChanged(false)", lastUrl());
    }

    @Test
    @Config(qualifiers = "w1000dp-h1000dp-mdpi")
    public void playsThroughInterfaceSizesByAspectAndReleasesOnPause() {
        String url = "http://api.stb-vendor.example/tvmiddleware/stream.mp4";
        // Registers the url with a 60 second duration and no preparation delay, so the player can
        // prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        start();
        MooviJavaInterface app = (MooviJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("MooviApp");
        app.play(url);
        // idle delivers the asynchronous prepare, and onPrepared then starts playback.
        idle();
        MooviPlayer player = activity.mPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mMediaPlayer).getState());
        assertEquals(View.VISIBLE, activity.mVideoNotificator.getVisibility());
        assertEquals(player.getId(), activity.mVideoNotificator.getText().toString());

        player.onVideoSizeChanged(player.mMediaPlayer, 640, 480);
        String[] aspects = {"auto", "wide", "huge", "original"};
        // 1000x1000 px at mdpi with a 640x480 video gives 4:3 for auto, 16:9 for wide, the whole
        // screen for huge and the video's own pixels for original.
        String[] sizes = {"1000x750", "1000x563", "1000x1000", "640x480"};
        for (int i = 0; i < aspects.length; i++) {
            app.setAspect(aspects[i]);
            ViewGroup.LayoutParams params = activity.findViewById(R.id.videoSurface).getLayoutParams();
            assertEquals(aspects[i], sizes[i], params.width + "x" + params.height);
        }

        app.stop();
        // stop returns the player to IDLE. Pausing then releases it to END and clears mPlayer.
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.mMediaPlayer).getState());
        controller.pause().resume();
        assertNull(activity.mPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mMediaPlayer).getState());
    }

    // Serves list (newest 1.1) and APK, says Yes; installed app is signed 01
    Intent update(String apkSignature) throws Exception {
        serve("a.apk", "new apk");
        serve(LIST, ("<versions><version name=\"0.9\" url=\"\" size=\"1\"/>"
                + "<version name=\"1.1\" url=\"http://api.stb-vendor.example/a.apk\" size=\"7\"/></versions>"));
        // Built without setting controller, so stopAll does not pause this activity.
        activity = Robolectric.buildActivity(MainActivity.class).create().get();
        PackageInfo archive = new PackageInfo();
        archive.packageName = activity.getPackageName();
        archive.signatures = new Signature[] {new Signature(apkSignature)};
        ShadowPackageManager packages = shadowOf(activity.getPackageManager());
        packages.setPackageArchiveInfo(activity.getCacheDir() + "/moovitv.apk", archive);
        // The test sets both signatures: the archive info for the download path, and the installed
        // package at 01. Only matching signatures should produce an install intent.
        packages.getInternalMutablePackageInfo(archive.packageName).signatures = new Signature[] {new Signature("01")};
        activity.checkNewApk();
        waitForAnswer();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(android.R.id.message)).getText().toString().contains("1.1"));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Clearing the dialog lets waitForAnswer wait for the download's own answer instead of
        // stopping on the old dialog.
        ShadowDialog.reset();
        waitForAnswer();
        idle();
        // Null when nothing was started, as with a mismatched signature.
        return nextStarted();
    }

    @Test
    public void downloadsNewerVersionAndInstallsItWhenSignedLikeInstalledApp() throws Exception {
        Intent install = update("01");
        assertEquals("new apk", new String(Files.readAllBytes(new File(activity.getCacheDir(), "moovitv.apk").toPath())));
        // 7 bytes against the listed size 7 leaves the bar at 100.
        assertEquals(100, activity.mProgressbar.getProgress());
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().toString().startsWith("content://ru.galvalor.tv.stb.provider/"));
        assertTrue((install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    }

    @Test
    public void reportsApkSignedOtherwiseAndBadListsAndSkipsSameOrOlderVersion() throws Exception {
        // 02 differs from the installed 01, so no install starts and a failure toast appears.
        assertNull(update("02"));
        assertEquals("Update failed", ShadowToast.getTextOfLatestToast());
        // an unreadable list, then a 404: a toast each
        serve(LIST, "not a list");
        ShadowToast.reset();
        // The unparsable body makes the parser throw, and the cleared toast count lets
        // waitForAnswer stop at the new toast.
        activity.checkNewApk();
        waitForAnswer();
        new File(folder, LIST).delete();
        ShadowToast.reset();
        // With the file deleted the server answers 404, which reaches updateError through the
        // error listener.
        activity.checkNewApk();
        waitForAnswer();

        AppVersion same = new AppVersion();
        same.name = "1.0";
        // 1.0 matches the version in the user agent and 0.11 is older, so neither may open a
        // dialog.
        activity.checkUpdateFinished(new ArrayList<>(Arrays.asList(same)));
        same.name = "0.11";
        activity.checkUpdateFinished(new ArrayList<>(Arrays.asList(same)));
        assertNull(ShadowDialog.getLatestDialog());
    }
}
