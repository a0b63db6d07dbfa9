/*
 * Tests of what the shared analytics tracker and the video overlay tracker hand to the analytics
 * library's test doubles, read back through Analytics.getTrackedActions, getTrackedStates,
 * Media.getEvents and Config.getPrivacyStatus. Tracking is not checked at once: each test sends a
 * marker action after the calls under test and waits for it with waitForAction, which runs the
 * main loop between polls, so the earlier calls have been handled before the assertions read the
 * library's records. The library's records keep growing across calls, so the media tests compare
 * only what follows a size taken beforehand.
 */
package com.adobe.dpspubs.inspire.analytics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.utils.PreferencesService;
import com.adobe.mobile.Analytics;
import com.adobe.mobile.Config;
import com.adobe.mobile.Media;
import com.adobe.mobile.MobilePrivacyStatus;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What reaches the analytics library: the privacy rules, the data each kind of event carries, a video overlay's media events. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsTrackerTest {

    /**
     * The application graph's own tracker, so privacy changes made through it reach the same
     * instance the rest of the app uses.
     */
    private final AnalyticsTracker _tracker = MainApplication.getApplication().getApplicationGraph().get(AnalyticsTracker.class);

    @Test
    public void thePrivacyChoiceDecidesWhatIsTracked() throws Exception {
        // The saved answer is read from these preferences when setPrivacyStatus gets null.
        PreferencesService preferences = MainApplication.getApplication().getApplicationGraph().get(PreferencesService.class);

        // no saved answer: opted in outside preview; states carry their event name under the page
        // name, actions the network and orientation
        _tracker.setPrivacyStatus(null);
        _tracker.trackState("CollectionView", "Top Stories", map("dps.col.name", "top"));
        _tracker.trackAction("First", map("k", "v"));
        // Waiting for First also lets the state tracked before it be handled, so the state
        // assertions below see it.
        Map<String, Object> first = waitForAction("First");
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
        assertEquals("v", first.get("k"));
        assertTrue(first.containsKey("dps.app.network") && first.containsKey("dps.app.orientation"));
        // The state's page name is the key and the event name goes in its data twice, under
        // dps.state and under dps.event.
        Map.Entry<String, Map<String, Object>> state = last(Analytics.getTrackedStates());
        assertEquals("Top Stories", state.getKey());
        assertEquals("CollectionView", state.getValue().get("dps.state"));
        assertEquals("CollectionView", state.getValue().get("dps.event"));

        // the saved "no" opts out: nothing is tracked until the user opts in
        preferences.setBoolean(PreferencesService.ANALYTICS_USAGE_TRACKING_STATUS, false);
        // With the preference saved as false, null now resolves to opt-out, so the next three
        // calls must leave no record.
        _tracker.setPrivacyStatus(null);
        _tracker.trackAction("Dropped", map("k", "v"));
        _tracker.trackState("DroppedState", null, map("k", "v"));
        _tracker.trackMedia("VideoStart", map("k", "v"));
        // An explicit true overrides the saved answer; AppStartup is then the first call that
        // reaches the library.
        _tracker.setPrivacyStatus(true);
        _tracker.trackAction("AppStartup", map("k", "v"));
        Map<String, Object> startup = waitForAction("AppStartup");
        assertFalse(names(Analytics.getTrackedActions()).contains("Dropped"));
        assertFalse(names(Analytics.getTrackedStates()).contains("DroppedState"));
        assertEquals(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_IN, Config.getPrivacyStatus());
        // a startup action carries the visitor id
        assertNotNull(startup.get("dps.app.visitorId"));
        // The visitor id in the startup data must be the same value the tracker reports as its
        // identifier.
        assertEquals(AnalyticsTracker.getTrackingIdentifier(), startup.get("dps.app.visitorId"));

        // a launch while the library keeps an earlier opt-out tracks nothing until the user opts in
        Config.setPrivacyStatus(MobilePrivacyStatus.MOBILE_PRIVACY_STATUS_OPT_OUT);
        // A fresh tracker filled by the graph stands for a new launch, while the library still
        // holds the opt-out set just above.
        AnalyticsTracker launched = new AnalyticsTracker();
        MainApplication.getApplication().getApplicationGraph().inject(launched);
        launched.trackApplicationLaunched(MainApplication.getAppContext());
        launched.trackAction("DroppedAfterLaunch", map("k", "v"));
        launched.setPrivacyStatus(true);
        launched.trackAction("AfterOptIn", map("k", "v"));
        waitForAction("AfterOptIn");
        assertFalse(names(Analytics.getTrackedActions()).contains("DroppedAfterLaunch"));
    }

    @Test
    public void aVideoOverlayTracksItsStartAndEachPlayStateOnce() throws Exception {
        // Opting in first makes the media and action records below depend only on the overlay
        // tracker's own rules.
        _tracker.setPrivacyStatus(true);
        VideoOverlay overlay = new VideoOverlay("video1");
        overlay.source = "video.mp4";
        VideoOverlayTracker tracker = new VideoOverlayTracker(overlay, null, null);
        // Only the media events after this count are compared, since earlier tests' events stay in
        // the list.
        int mediaBefore = Media.getEvents().size();

        // pause, resume and stop mean nothing before the video started
        tracker.trackVideoPause(1000);
        tracker.trackVideoStop(1000);
        tracker.trackStop();

        // Both trackStart and trackVideoStart are called twice; each pair yields one OverlayStart
        // action and one open event.
        tracker.trackStart(false);
        tracker.trackStart(false);
        // 90999 ms of duration rounds down to open at 90.0 s, and position 1500 ms rounds up to
        // play at 2.0.
        tracker.trackVideoStart(90999, 1500);
        tracker.trackVideoStart(90999, 1500);
        tracker.trackVideoPause(3000);
        // A second pause while already paused adds nothing, so only 3000 ms gives stop at 3.0.
        tracker.trackVideoPause(3200);
        tracker.trackVideoResume(3000);
        // 5001 ms rounds up to stop at 6.0, and the later stop at 6000 is dropped because the
        // video is already stopped.
        tracker.trackVideoStop(5001);
        tracker.trackVideoStop(6000);
        tracker.trackStop();
        _tracker.trackAction("Marker", map("k", "v"));
        waitForAction("Marker");

        // durations round down, positions up, to whole seconds
        assertEquals("[open video1 90.0, play video1 2.0, stop video1 3.0, play video1 3.0, stop video1 6.0, close video1]",
                Media.getEvents().subList(mediaBefore, Media.getEvents().size()).toString());
        List<Map.Entry<String, Map<String, Object>>> actions = Analytics.getTrackedActions();
        List<String> overlayActions = new ArrayList<>();
        Map<String, Object> start = null;
        // The last three actions are the overlay's start and stop followed by the marker, which
        // proves no other action came in between.
        for (Map.Entry<String, Map<String, Object>> action : actions.subList(actions.size() - 3, actions.size())) {
            overlayActions.add(action.getKey());
            if (action.getKey().equals("OverlayStart")) {
                start = action.getValue();
            }
        }
        assertEquals("[OverlayStart, OverlayStop, Marker]", overlayActions.toString());
        assertEquals("video1", start.get("dps.rich.id"));
        assertEquals("video", start.get("dps.rich.type").toString());
        assertEquals("video.mp4", start.get("dps.rich.url"));
        assertEquals("userInitiated", start.get("dps.rich.engagement").toString());
    }

    @Test
    public void aVideoOverlayWithoutAnIdStillTracksItsStart() throws Exception {
        _tracker.setPrivacyStatus(true);
        // An overlay with a null id still opens and plays, under the media name null.
        VideoOverlayTracker tracker = new VideoOverlayTracker(new VideoOverlay(null), null, null);
        int mediaBefore = Media.getEvents().size();
        tracker.trackVideoStart(90999, 1500);
        _tracker.trackAction("NoIdMarker", map("k", "v"));
        waitForAction("NoIdMarker");
        assertEquals("[open null 90.0, play null 2.0]", Media.getEvents().subList(mediaBefore, Media.getEvents().size()).toString());
    }

    @Test
    public void openingNoCollectionElementTracksNothing() throws Exception {
        _tracker.setPrivacyStatus(true);
        int statesBefore = Analytics.getTrackedStates().size();
        // Opening with null arguments must not add a state; the count taken before is compared
        // after the marker is seen.
        MainApplication.getApplication().getApplicationGraph().get(CollectionEvents.class).trackOpen(null, null);
        _tracker.trackAction("NoOpenMarker", map("k", "v"));
        waitForAction("NoOpenMarker");
        assertEquals(statesBefore, Analytics.getTrackedStates().size());
    }

    /**
     * Polls for up to 5 seconds and returns the data of the newest action with this name,
     * searching the list from its end; between polls it runs the app for 20 ms so queued tracking
     * work can finish. On timeout it fails with every tracked action name.
     */
    static Map<String, Object> waitForAction(String name) {
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            List<Map.Entry<String, Map<String, Object>>> actions = Analytics.getTrackedActions();
            Collections.reverse(actions);
            for (Map.Entry<String, Map<String, Object>> action : actions) {
                if (action.getKey().equals(name)) {
                    return action.getValue();
                }
            }
            AppRun.runFor(20);
        }
        throw new AssertionError("No action " + name + " was tracked: " + names(Analytics.getTrackedActions()));
    }

    static List<String> names(List<Map.Entry<String, Map<String, Object>>> tracked) {
        List<String> names = new ArrayList<>();
        for (Map.Entry<String, Map<String, Object>> entry : tracked) {
            names.add(entry.getKey());
        }
        return names;
    }

    /**
     * Throws on an empty list, so callers use it only after something was tracked.
     */
    private static <T> T last(List<T> list) {
        return list.get(list.size() - 1);
    }

    /**
     * A mutable single-entry map, as the tracker's calls take event data maps.
     */
    private static Map<String, Object> map(String key, Object value) {
        Map<String, Object> map = new HashMap<>();
        map.put(key, value);
        return map;
    }
}
