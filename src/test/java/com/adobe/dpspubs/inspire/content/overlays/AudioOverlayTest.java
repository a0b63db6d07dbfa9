/*
 * Runs the whole app against AppRun's local server and plays two audio overlays on the sample
 * article's third page. The test taps each overlay and checks its play state and the colour drawn
 * at its centre. It then builds BackgroundAudioService itself from the start intents the app
 * issued, because Robolectric records service starts without running them. Each tap is followed by
 * Touch.idle so the player's queued work runs before the asserts. The service commands must be
 * delivered in the order the app requested them, with start ids 1 then 2.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.content.SampleArticle;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.Touch;
import com.adobe.dpspubs.inspire.content.delegates.IPlayable;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job: background audio plays through BackgroundAudioService; the article's own audio stops when the article leaves. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AudioOverlayTest {

    /**
     * Centre colours of an audio overlay: PLAY_IMAGE once it is playing, PAUSE_IMAGE before it has
     * played.
     */
    private static final int PLAY_IMAGE = 0x4caf50;
    private static final int PAUSE_IMAGE = 0x9e9e9e;

    @After
    public void tearDown() throws Exception {
        // Runs after every test even when an assertion fails, so the next test can start its own
        // server.
        AppRun.stopServer();
    }

    /** The next start of BackgroundAudioService the app asked for (other services' starts, and the store's bind by action, are passed over). */
    private static Intent startedService() {
        Intent intent;
        // Each call removes one intent from the shadow's queue, so skipped starts are consumed and
        // later calls see only newer ones. Intents with no component, such as binds by action, are
        // passed over too.
        do {
            intent = shadowOf(MainApplication.getApplication()).getNextStartedService();
        } while (intent != null && (intent.getComponent() == null || !BackgroundAudioService.class.getName().equals(intent.getComponent().getClassName())));
        // The loop ends on null when the queue runs out, which fails here.
        assertNotNull("BackgroundAudioService was started", intent);
        return intent;
    }

    @Test
    public void playsThroughTheServiceAndStopsWhenTheArticleLeaves() throws Exception {
        // ShadowMediaPlayer gives every data source a 10000 ms duration and a 100 ms preparation
        // delay, so the 500 ms idle after each tap leaves time to prepare and start.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        final ScrollView2D pages = SampleArticle.open(activity);
        SampleArticle.nextPage(pages);
        SampleArticle.nextPage(pages);
        // Two page turns leave the pager scrolled two page widths, on the third page.
        assertEquals(2 * pages.getWidth(), pages.getScrollX());

        final AudioOverlayView inArticle = (AudioOverlayView) SampleArticle.overlayAt(pages, 1576, 400);
        final AudioOverlayView inBackground = (AudioOverlayView) SampleArticle.overlayAt(pages, 1576, 500);
        assertEquals(PAUSE_IMAGE, Touch.colourAt(inBackground, inBackground.getWidth() / 2, inBackground.getHeight() / 2));

        // The background audio plays, and the service shows it in a notification it keeps in the
        // foreground.
        Touch.tap(inBackground);
        Touch.idle(500);
        assertEquals(IPlayable.PlayState.PLAYING, inBackground.getPlayable().getPlayDelegate().getPlayState());
        assertEquals(PLAY_IMAGE, Touch.colourAt(inBackground, inBackground.getWidth() / 2, inBackground.getHeight() / 2));
        // (The system runs the service the app started.)
        final ServiceController<BackgroundAudioService> controller =
                Robolectric.buildService(BackgroundAudioService.class, startedService()).create().startCommand(0, 1);
        final BackgroundAudioService service = controller.get();
        final Notification notification = shadowOf(service).getLastForegroundNotification();
        assertNotNull("the audio's notification", notification);
        // The ongoing flag is checked bit by bit in the notification's flags, since other flags
        // may be set alongside it.
        assertNotEquals(0, notification.flags & Notification.FLAG_ONGOING_EVENT);

        // The other audio takes over: the background audio pauses, and its notification leaves
        // the foreground.
        Touch.tap(inArticle);
        Touch.idle(500);
        assertEquals(IPlayable.PlayState.PLAYING, inArticle.getPlayable().getPlayDelegate().getPlayState());
        // Starting the second overlay pauses the first rather than letting both play.
        assertEquals(IPlayable.PlayState.PAUSED, inBackground.getPlayable().getPlayDelegate().getPlayState());
        // The next start the app requested goes to the same service instance with start id 2, and
        // handling it takes the service out of the foreground.
        controller.withIntent(startedService()).startCommand(0, 2);
        assertTrue(shadowOf(service).isForegroundStopped());

        // Back on the browse page, the article's audio has stopped.
        activity.onBackPressed();
        // Gives the back navigation and the article's teardown time to run before the play state
        // is read.
        AppRun.settle(activity, 5000);
        // Any state but PLAYING passes, so the test does not fix whether leaving pauses or stops
        // the audio.
        assertNotEquals(IPlayable.PlayState.PLAYING, inArticle.getPlayable().getPlayDelegate().getPlayState());
    }
}
