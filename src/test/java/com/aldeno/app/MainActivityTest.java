package com.aldeno.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import com.getcapacitor.Bridge;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Job 1, and the start command: launches MainActivity as the device would and prints what it shows. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsTheBridgeAndLoadsTheWebApp() throws Exception {
        // setup() drives the activity through create, start, resume and visible, so the bridge and
        // its WebView exist by the time get() returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The manifest and Cordova's config resolve to the ids of the hand-written R.
        ApplicationInfo app = activity.getApplicationInfo();
        assertEquals(R.style.AppTheme, app.theme);
        assertEquals(R.drawable.ic_launcher, app.icon);
        assertEquals(R.xml.network_security_config, app.networkSecurityConfigRes);
        assertEquals(R.style.AppTheme_NoActionBarLaunch,
                activity.getPackageManager().getActivityInfo(activity.getComponentName(), 0).getThemeResource());
        // A lookup by name must give back the same id that R.xml.config holds.
        assertEquals(R.xml.config, activity.getResources().getIdentifier("config", "xml", activity.getPackageName()));
        Bridge bridge = activity.getBridge();
        assertNotNull(bridge);
        // The WebView shadow records the last URL given to loadUrl, which here is the bare origin
        // with no path.
        String url = shadowOf(bridge.getWebView()).getLastLoadedUrl();
        assertEquals("https://localhost", url);

        // The trailing slash asks for the root, and the check below relies on the root being
        // answered with index.html.
        WebResourceResponse response = bridge.getLocalServer().shouldInterceptRequest(new Get(url + "/"));
        String page = read(response.getData());
        String file = new String(Files.readAllBytes(Paths.get("src/main/assets/public/index.html")), StandardCharsets.UTF_8);
        // The bridge serves the page with Capacitor's script put in at the head.
        assertEquals(file, page.replaceFirst("(?s)\n<script.*</script>\n", ""));
        // The non-greedy group stops at the first closing tag, and without (?s) a title that spans
        // lines would not match, so find() would fail.
        Matcher title = Pattern.compile("<title>(.*?)</title>").matcher(page);
        assertTrue(title.find());
        System.out.println("Loaded " + url + " - page title: " + title.group(1));
    }

    /**
     * Reads the stream to its end and decodes the bytes as UTF-8; the stream is not closed here.
     */
    private static String read(InputStream in) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString(StandardCharsets.UTF_8);
    }

    /** A main-frame GET, as the WebView hands it to the bridge. */
    private static final class Get implements WebResourceRequest {
        private final Uri uri;
        Get(String url) { uri = Uri.parse(url); }
        @Override public Uri getUrl() { return uri; }
        /**
         * The request is marked as main-frame, not a redirect and not from a gesture, with no
         * headers.
         */
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
