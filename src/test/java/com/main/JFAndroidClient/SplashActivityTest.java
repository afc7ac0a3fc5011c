package com.main.JFAndroidClient;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.animation.AlphaAnimation;

import com.main.JFAndroidClient.utils.MD5;

import java.io.IOException;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.SocketPolicy;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {
    private static final String ADDR = "http://m.shop.example/JFAndroidClient.apk";

    private MockWebServer server;

    @After
    public void stopServer() throws IOException {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        if (server != null) {
            server.shutdown();
        }
    }

    /** The shop's server answers the next version checks with these bodies; the app reaches it as its proxy. */
    private void serve(String... bodies) throws IOException {
        server = new MockWebServer();
        for (String body : bodies) {
            server.enqueue(new MockResponse().setBody(body));
        }
        server.start();
        System.setProperty("http.proxyHost", server.getHostName());
        System.setProperty("http.proxyPort", String.valueOf(server.getPort()));
    }

    private static String release(String version, boolean forced) {
        return "{\"isForceUpdate\":" + forced + ",\"version\":\"" + version + "\",\"addr\":\"" + ADDR
                + "\",\"context\":\"修复了一些问题\"}";
    }

    /** Idles the main looper until the version check has answered with a dialog or with the next activity. */
    private static void awaitAnswer(Activity splash) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 30_000;
        while (System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            if (ShadowAlertDialog.getLatestAlertDialog() != null || splash.isFinishing()) {
                return;
            }
            Thread.sleep(50);
        }
    }

    private static SplashActivity startAndAwaitAnswer() throws InterruptedException {
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        awaitAnswer(splash);
        return splash;
    }

    private static void assertEntersHome(Activity splash) {
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());
    }

    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void unreachableServerEntersHomeAfterSplash() throws InterruptedException {
        long start = System.currentTimeMillis();
        ActivityController<SplashActivity> controller = Robolectric.buildActivity(SplashActivity.class).create();
        SplashActivity splash = controller.get();
        assertTrue(splash.findViewById(R.id.rl_root).getAnimation() instanceof AlphaAnimation);
        controller.start().resume().visible();

        awaitAnswer(splash);

        assertTrue(System.currentTimeMillis() - start >= 1500);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertEntersHome(splash);
    }

    @Test
    public void newerVersionOffersUpdateAndLaterEntersHome() throws Exception {
        serve(release("1.1", false));
        SplashActivity splash = startAndAwaitAnswer();

        HttpUrl asked = HttpUrl.parse(server.takeRequest().getRequestLine().split(" ")[1]);
        assertEquals(Constants.API_VERSION, asked.newBuilder().query(null).build().toString());
        assertEquals("ANDROID", asked.queryParameter("platform"));
        String timestamp = asked.queryParameter("timestamp");
        assertTrue(timestamp.matches("\\d{14}"));
        assertEquals(MD5.getMD5Str("ANDROID" + timestamp + Constants.MD5_KEY), asked.queryParameter("signature"));

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本:1.1", shadowOf(dialog).getTitle().toString());
        assertEquals("修复了一些问题", shadowOf(dialog).getMessage().toString());
        assertEquals("立即更新", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("以后再说", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());

        click(dialog, DialogInterface.BUTTON_NEGATIVE);
        assertEntersHome(splash);
    }

    @Test
    public void sameVersionOrNoVersionJsonEntersHomeWithoutDialog() throws Exception {
        serve(release("1.0", false), "{\"code\":403,\"msg\":\"bad signature\"}");
        server.enqueue(new MockResponse().setBody(release("1.1", false))
                .setSocketPolicy(SocketPolicy.DISCONNECT_DURING_RESPONSE_BODY));
        for (int i = 0; i < 3; i++) {
            SplashActivity splash = startAndAwaitAnswer();

            assertNull(ShadowAlertDialog.getLatestAlertDialog());
            assertEntersHome(splash);
        }
    }

    @Test
    public void forcedUpdateOffersOnlyUpdate() throws Exception {
        // Versions compare by number: 1.10 is newer than 1.9.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo("com.main.JFAndroidClient").versionName = "1.9";
        serve(release("1.10", true));
        SplashActivity splash = startAndAwaitAnswer();

        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("发现新版本:1.10", shadowOf(dialog).getTitle().toString());
        assertEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_POSITIVE).getVisibility());
        assertNotEquals(View.VISIBLE, dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
    }

    @Test
    public void updateOpensQQMarketElseBrowserAndBackFromMarketEntersHome() throws Exception {
        serve(release("1.1", false), release("1.1", false));
        SplashActivity splash = startAndAwaitAnswer();

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent market = shadowOf(splash).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals("market://details?id=com.main.JFAndroidClient", market.getDataString());
        assertEquals("com.tencent.android.qqdownloader", market.getPackage());

        shadowOf(splash).receiveResult(market, Activity.RESULT_CANCELED, null);
        assertEntersHome(splash);

        // No app takes the market page: the browser opens the server's apk address.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "com.android.browser";
        browser.activityInfo.name = "BrowserActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(ADDR)), browser);
        ShadowAlertDialog.reset();
        SplashActivity second = startAndAwaitAnswer();

        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        Intent web = shadowOf(second).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(ADDR, web.getDataString());
    }
}
