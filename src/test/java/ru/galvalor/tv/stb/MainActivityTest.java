package ru.galvalor.tv.stb;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.*;
import android.net.*;
import android.os.Looper;
import android.view.*;
import android.webkit.WebViewClient;
import android.widget.*;

import com.sun.net.httpserver.HttpServer;

import org.junit.*;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.nio.file.Files;

import ru.galvalor.tv.stb.players.MooviPlayer;
import stubs.StubMiddleware;

// MainActivity as Android starts it, against the stub middleware
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    File folder;
    HttpServer middleware;
    ActivityController<MainActivity> controller;
    MainActivity activity;

    @Before
    public void startMiddleware() throws Exception {
        folder = tmp.newFolder();
        middleware = StubMiddleware.start(folder, 0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + middleware.getAddress().getPort());
    }

    @After
    public void stopAll() {
        if (controller != null) controller.pause();
        middleware.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    void serve(String path, byte[] body) throws Exception {
        File file = new File(folder, path);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), body);
    }

    void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    String lastUrl() {
        return shadowOf(activity.mWebView).getLastLoadedUrl();
    }

    // Idles the main looper until the app answers with a page, an activity, a dialog or a toast; 5 s at most
    void waitForAnswer() throws Exception {
        long deadline = System.currentTimeMillis() + 5000;
        while (shadowOf(activity).peekNextStartedActivity() == null && ShadowDialog.getLatestDialog() == null
                && ShadowToast.shownToastCount() == 0 && !MainActivity.androidPage.equals(lastUrl())) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void startsAndLoadsWebUiWhenMiddlewareAnswers() throws Exception {
        serve("tvmiddleware/api/version", "1".getBytes());
        start();
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        assertEquals(View.INVISIBLE, activity.mWebView.getVisibility());
        assertTrue(activity.mWebView.getSettings().getJavaScriptEnabled());
        assertTrue(activity.mWebView.getSettings().getUserAgentString().startsWith("version: 1.0 app_type:su; "));
        waitForAnswer();
        assertEquals(MainActivity.androidPage, lastUrl());
        // as index_android.html calls it
        ((MooviJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("MooviApp")).setupScreen(1280, 720);
        assertEquals(MainActivity.homePage, lastUrl());
        shadowOf(activity.mWebView).getWebViewClient().onPageFinished(activity.mWebView, MainActivity.homePage);
        assertEquals(View.GONE, activity.mLoading.getVisibility());
        assertEquals(View.VISIBLE, activity.mWebView.getVisibility());
        assertTrue(activity.interfaceLoaded);
    }

    @Test
    public void opensEmergencyScreenWhenMiddlewareOrPageFails() throws Exception {
        start(); // no version file: 404
        waitForAnswer();
        assertEquals(EmergencyScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        WebViewClient client = shadowOf(activity.mWebView).getWebViewClient();
        client.onReceivedError(activity.mWebView, WebViewClient.ERROR_CONNECT, "refused", MainActivity.homePage);
        client.onPageFinished(activity.mWebView, MainActivity.homePage);
        assertFalse(activity.interfaceLoaded);
        assertEquals(View.VISIBLE, activity.mLoading.getVisibility());
        assertEquals(EmergencyScreen.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        EmergencyScreen screen = Robolectric.buildActivity(EmergencyScreen.class).setup().get();
        assertTrue(((TextView) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0)).getText().toString().contains("Back"));
    }

    @Test
    public void sendsKeysAndNetworkChangesToDevice() {
        start();
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_UP));
        assertEquals("javascript:Device.appKeyDown(19)", lastUrl());
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:Device.appKeyDown(27)", lastUrl());

        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Device.onNetworkChanged(true)", lastUrl());
        for (NetworkInfo info : ((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).getAllNetworkInfo()) {
            shadowOf(info).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
        }
        activity.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("javascript:Device.onNetworkChanged(false)", lastUrl());
    }

    @Test
    @Config(qualifiers = "w1000dp-h1000dp-mdpi")
    public void playsThroughInterfaceSizesByAspectAndReleasesOnPause() {
        String url = "http://api.stb-vendor.example/tvmiddleware/stream.mp4";
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        start();
        MooviJavaInterface app = (MooviJavaInterface) shadowOf(activity.mWebView).getJavascriptInterface("MooviApp");
        app.play(url);
        shadowOf(Looper.getMainLooper()).idle();
        MooviPlayer player = activity.mPlayer;
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player.mMediaPlayer).getState());
        assertEquals(View.VISIBLE, activity.mVideoNotificator.getVisibility());
        assertEquals(player.getId(), activity.mVideoNotificator.getText().toString());

        player.onVideoSizeChanged(player.mMediaPlayer, 640, 480);
        String[] aspects = {"auto", "wide", "huge", "original"};
        String[] sizes = {"1000x750", "1000x563", "1000x1000", "640x480"};
        for (int i = 0; i < aspects.length; i++) {
            app.setAspect(aspects[i]);
            ViewGroup.LayoutParams params = activity.findViewById(R.id.videoSurface).getLayoutParams();
            assertEquals(aspects[i], sizes[i], params.width + "x" + params.height);
        }

        app.stop();
        assertEquals(ShadowMediaPlayer.State.IDLE, shadowOf(player.mMediaPlayer).getState());
        controller.pause().resume();
        assertNull(activity.mPlayer);
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player.mMediaPlayer).getState());
    }
}
