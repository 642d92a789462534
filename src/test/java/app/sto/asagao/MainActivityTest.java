/*
 * Checks MainActivity under Robolectric: its start-up window and splash, the language, account and
 * version held by the jsObj bridge, link handling in the WebView client, the back key and font
 * scale. Bridge methods are called through PageShadow.call as the page would call them.
 */
package app.sto.asagao;

import android.Manifest;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Runs the activity through Robolectric's full setup, so the page URL and bridge are in place
     * when a test begins.
     */
    private static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void opensThePageBehindTheSplash() {
        MainActivity activity = start();
        WebView page = activity.findViewById(R.id.Webcontent);
        View splash = activity.findViewById(R.id.imageView);
        // While the splash shows, the status bar takes the viewtitle color and the window is
        // fullscreen.
        assertEquals(activity.getColor(R.color.viewtitle), activity.getWindow().getStatusBarColor());
        assertTrue((activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
        assertEquals("file:///android_asset/Dist/index.html", shadowOf(page).getLastLoadedUrl());
        assertTrue(shadowOf(page).getJavascriptInterface("jsObj") != null);
        assertEquals(View.VISIBLE, splash.getVisibility());

        // Finishing the page is simulated by hand, and the looper is idled two seconds so work
        // posted with a delay runs before the splash, page and fullscreen flag are checked.
        shadowOf(page).getWebViewClient().onPageFinished(page, activity.url);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, splash.getVisibility());
        assertEquals(View.VISIBLE, page.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @Test
    public void languageComesFromTheSystemOnFirstStartAndIsKept() throws Exception {
        String[][] cases = {{"zh", "0"}, {"ko", "2"}, {"fr", "1"}};
        MainActivity activity = null;
        for (String[] c : cases) {
            RuntimeEnvironment.setQualifiers(c[0]);
            // Deleting this file makes each start a first start, so the language follows the
            // locale: zh gives 0, ko gives 2 and fr, being neither, gives 1.
            new File(RuntimeEnvironment.getApplication().getFilesDir(), "lepvloginconfig.txt").delete();
            activity = start();
            assertEquals(c[0], c[1], PageShadow.call(activity, "getLanguage"));
        }
        // A choice set from the page outlives the activity: a fresh start reads 0 despite the fr
        // locale.
        PageShadow.call(activity, "setLanguage", "0");
        assertEquals("0", PageShadow.call(start(), "getLanguage"));
    }

    @Test
    public void remembersOneAccountAndKeepsTest001() throws Exception {
        MainActivity activity = start();
        // No account is stored at first, which reads as an empty string.
        assertEquals("", PageShadow.call(activity, "getUserInfo"));
        // An empty password saves nothing.
        PageShadow.call(activity, "sendUserInfo", "ann", "");
        assertEquals("", PageShadow.call(activity, "getUserInfo"));
        PageShadow.call(activity, "sendUserInfo", "test001", "pw1");
        // With test001 stored, a later account does not replace it; logOut clears it.
        PageShadow.call(activity, "sendUserInfo", "bob", "pw2");
        assertEquals("{\"name\":\"test001\",\"password\":\"pw1\"}", PageShadow.call(activity, "getUserInfo"));
        PageShadow.call(activity, "logOut");
        assertEquals("", PageShadow.call(activity, "getUserInfo"));
    }

    @Test
    public void versionIsTheManifests() throws Exception {
        assertEquals("1.0.2", PageShadow.call(start(), "getVersion"));
    }

    @Test
    public void telLinkCallsTheNumber() {
        MainActivity activity = start();
        WebView page = activity.findViewById(R.id.Webcontent);
        // Without CALL_PHONE the link only opens the dialer; once the permission is granted it
        // places the call.
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:0123456789"));
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:0123456789", dial.getDataString());

        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:0123456789"));
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:0123456789", call.getDataString());
    }

    @Test
    public void remotePageOpensInTheBrowserNotBesideTheBridge() {
        MainActivity activity = start();
        WebView page = activity.findViewById(R.id.Webcontent);
        assertTrue(shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "https://example.com/"));
        // The remote URL is not loaded into the bridged page, which still shows activity.url; an
        // ACTION_VIEW intent hands it off instead.
        assertEquals(activity.url, shadowOf(page).getLastLoadedUrl());
        Intent view = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/", view.getDataString());
    }

    @Test
    public void navigationStartsNothingWithoutTheMapApp() throws Exception {
        MainActivity activity = start();
        // Robolectric has no map app installed, so nav must start no activity.
        PageShadow.call(activity, "nav", "35.68", "139.76", "home");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() throws Exception {
        MainActivity activity = start();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Click again will exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        // Waiting past two seconds makes the next press count as a first one again; the press
        // right after it leaves.
        Thread.sleep(2100);
        ShadowToast.reset();
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals("Click again will exit.", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void systemFontScaleIsReset() {
        // The activity must bring a system font scale of 1.5 back to 1 in its own configuration.
        RuntimeEnvironment.setFontScale(1.5f);
        MainActivity activity = start();
        assertEquals(1f, activity.getResources().getConfiguration().fontScale, 0f);
    }
}
