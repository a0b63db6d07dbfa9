/*
 * Drives the viewer from launch to a playing video and checks what the analytics and media
 * libraries recorded. Counts taken before launch mark where this test's records begin in the
 * shared lists. state() and waitForAction poll those lists because tracking runs on another
 * thread. tearDown stops the server even when an assertion fails.
 */
package com.adobe.dpspubs.inspire.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.SurfaceTexture;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.content.SampleArticle;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.Touch;
import com.adobe.dpspubs.inspire.content.overlays.CustomVideoView;
import com.adobe.dpspubs.inspire.content.overlays.VideoOverlayView;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Analytics from the app's start: "allow" at the opt-in prompt, then the collection's and an article's states and actions, and a video overlay's media events. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnalyticsJobTest {

    @After
    public void tearDown() throws Exception {
        AppRun.stopServer();
    }

    @Test
    public void allowingTracksTheCollectionTheArticleAndItsVideo() throws Exception {
        // Every data source reports a duration of 10000 ms, which is why the first media event
        // below starts with open video1 10.0.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        // Baselines: the tracked lists may hold records from earlier tests, so lookups start at
        // these indexes.
        int statesBefore = Analytics.getTrackedStates().size();
        int actionsBefore = Analytics.getTrackedActions().size();
        int mediaBefore = Media.getEvents().size();

        AppRun.startServer();
        CollectionActivity activity = AppRun.launch().get();
        AppRun.answerOptIn(true);
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());

        // the start tracked the top collection's open and view
        Map<String, Object> open = state("CollectionOpen", statesBefore);
        assertEquals("top", open.get("dps.col.name"));
        assertEquals("home", open.get("dps.col.type").toString());
        assertEquals("top", state("CollectionView", statesBefore).get("dps.col.name"));

        // opening an article tracks the tap and its view, with the collection it is in
        ScrollView2D pages = SampleArticle.open(activity);
        // The tap's action is awaited first, and the article view state may be recorded later,
        // which state() allows for by polling.
        Map<String, Object> click = AnalyticsTrackerTest.waitForAction("ArticleClick");
        assertEquals("fixed1", click.get("dps.article.name"));
        Map<String, Object> view = state("ArticleView", statesBefore);
        assertEquals("fixed1", view.get("dps.article.name"));
        assertEquals("A Fixed Layout Article", view.get("dps.article.title"));
        assertEquals("top", view.get("dps.col.name"));

        // its video overlay's playing and pausing are media events
        SampleArticle.nextPage(pages);
        SampleArticle.nextPage(pages);
        VideoOverlayView video = (VideoOverlayView) SampleArticle.overlayAt(pages, 1576, 40);
        CustomVideoView videoView = (CustomVideoView) video.findViewById(R.id.videoView);
        Touch.tap(video);
        // Calls the surface listener directly with a new texture and the view's laid-out size,
        // giving the video view the surface that a real display would hand it.
        videoView.onSurfaceTextureAvailable(new SurfaceTexture(0), videoView.getWidth(), videoView.getHeight());
        Touch.idle(2000);
        // a tap on the playing video shows its controls; their play/pause button pauses it
        Touch.tap(video);
        Touch.tap(video.findViewById(R.id.videoControls).findViewById(R.id.videoTogglePlayButton));
        Touch.idle(500);
        List<String> media = Media.getEvents().subList(mediaBefore, Media.getEvents().size());
        // Exactly three events are expected: open with the 10 s duration, play, and stop for the
        // pause. The message prints the list on failure.
        assertEquals(media.toString(), 3, media.size());
        assertTrue(media.toString(), media.get(0).startsWith("open video1 10.0") && media.get(1).startsWith("play video1 ")
                && media.get(2).startsWith("stop video1 "));
    }

    /** Waits for the state: the analytics thread may track it after the action that a test waited for. */
    private static Map<String, Object> state(String event, int from) {
        // Searches only from the baseline index and returns the first match after it, so a state
        // of the same event recorded before this test is never taken.
        long end = System.currentTimeMillis() + 5000;
        List<Map.Entry<String, Map<String, Object>>> states;
        do {
            states = Analytics.getTrackedStates();
            for (Map.Entry<String, Map<String, Object>> state : states.subList(from, states.size())) {
                if (event.equals(state.getValue().get("dps.event"))) {
                    return state.getValue();
                }
            }
            // The deadline is checked only after each pass, so at least one pass always runs.
            // Polling continues after AppRun.runFor(20) until five seconds of wall-clock time have
            // passed.
            AppRun.runFor(20);
        } while (System.currentTimeMillis() < end);
        throw new AssertionError("No " + event + " state was tracked: " + states.subList(from, states.size()));
    }
}
