/*
 * Tests the launch path through the real activity against the content server: the splash, then the
 * first section's browse page, and in the offline case the splash's no-internet message and its
 * retry. NAME_ASCENDING fixes the order, so the offline test (a…) runs before the plain launch
 * (l…), and the launch test may find content already stored from it. Offline is made by stopping
 * the server, clearing the active network and making the app's shared OkHttp client fail every
 * host lookup. The retry then works once all three are undone.
 */
package com.adobe.dpspubs.inspire.collectionview;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.view.SplashScreenView;
import com.adobe.dpspubs.inspire.utils.HttpUtils;
import com.adobe.dpspubs.standin.ContentServer;
import com.squareup.okhttp.Dns;
import com.squareup.okhttp.OkHttpClient;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.List;

import org.junit.After;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The launch: the splash, then the first section's browse page; without internet, the splash's message and retry. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class LaunchTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void launchShowsTheSplashThenTheTopStoriesBrowsePageWithTheSampleCards() throws Exception {
        Screen.freshProcess();
        AppRun.startServer();
        // setup() runs the activity through resume, so the splash view exists in the hierarchy as
        // soon as this returns.
        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, AppRun.launcherIntent()).setup().get();
        // the splash covers the collection until its content is there (at once when the content is
        // already stored, as after an earlier test in this JVM)
        SplashScreenView splash = (SplashScreenView) activity.findViewById(R.id.content_view_splash_screen);
        assertNotNull(splash);

        Screen.waitForText(activity, "A PDF Article", 30000);
        // the top-level collection lists the sections; the first, "Top Stories", opens to its browse page
        assertEquals("Top Stories", Screen.title(activity).toString());
        for (String title : new String[] {"An HTML Article", "A PDF Article", "A Fixed Layout Article", "More Stories"}) {
            // The failure message carries the whole screen text, so a missing card shows what was
            // on screen instead.
            assertNotNull(title + "\n" + Screen.text(activity), Screen.card(activity, title));
        }
        assertTrue(Screen.text(activity).contains("Two PDF pages, read at the width of the screen."));
        // The splash is GONE rather than just covered once the content is shown.
        assertEquals(View.GONE, splash.getVisibility());
    }

    @Test
    public void aFirstLaunchWithoutInternetShowsTheNoInternetMessageAndRetryLoadsTheContent() throws Exception {
        Screen.freshProcess();
        // the server is held but not running, and the device is offline: its names do not resolve
        ContentServer server = AppRun.startServer();
        server.stop();
        ConnectivityManager connectivity = (ConnectivityManager) MainApplication.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the connectivity manager report no connection to the app.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        OkHttpClient client = MainApplication.getApplication().getApplicationGraph().get(HttpUtils.class).getHttpClient();
        // Every lookup throws UnknownHostException, so each request fails before any connection is
        // tried, as with no network.
        client.setDns(new Dns() {
            @Override
            public List<InetAddress> lookup(String hostname) throws UnknownHostException {
                throw new UnknownHostException(hostname);
            }
        });

        CollectionActivity activity = Robolectric.buildActivity(CollectionActivity.class, AppRun.launcherIntent()).setup().get();
        // the splash's message, laid out on the screen
        final String noInternet = activity.getString(R.string.loading_no_internet);
        // Screen.text only counts on-screen, visible TextViews, so this proves the message is
        // actually laid out, not just set.
        Screen.waitForText(activity, noInternet, 30000);
        // No card may be shown while nothing could be loaded.
        assertEquals(null, Screen.card(activity, "A PDF Article"));

        // back online with the server up, the splash's retry button loads the content
        client.setDns(Dns.SYSTEM);
        server.start(ContentServer.DEFAULT_PORT);
        // the failed load clears its pending flag only after the splash shows the failure: tap until a retry is taken
        final View retry = activity.findViewById(R.id.splash_screen_retry_button);
        // Polling taps retry on each pass while it is shown, because a tap before the failed load
        // clears its pending flag is ignored.
        Screen.waitFor(activity, "\"A PDF Article\"", 30000, new Screen.Condition() {
            @Override
            public boolean holds() {
                if (retry.isShown()) {
                    retry.performClick();
                }
                return Screen.textView(activity, "A PDF Article") != null;
            }
        });
        assertNotNull(Screen.card(activity, "A PDF Article"));
        // After the retry the no-internet message is gone from the whole window, not only from the
        // splash.
        assertFalse(AppRun.visibleText(activity.getWindow().getDecorView()).contains(noInternet));
    }
}
