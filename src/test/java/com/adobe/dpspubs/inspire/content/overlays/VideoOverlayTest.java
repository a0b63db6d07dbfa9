/*
 * Robolectric tests for the inline video overlay on the third page of a sample article. The first
 * tap starts playback, a second tap shows the controls, the toggle button pauses and resumes, and
 * the full-screen button hands the current position to a started FullscreenVideoActivity.
 * Robolectric records started activities but does not launch them, so the tests build that
 * activity from the recorded intent. Each test starts the content server itself, and tearDown
 * stops it.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.view.View;

import com.adobe.dpspubs.inspire.AppRun;
import com.adobe.dpspubs.inspire.R;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.content.SampleArticle;
import com.adobe.dpspubs.inspire.content.ScrollView2D;
import com.adobe.dpspubs.inspire.content.Touch;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/** Job: the inline video plays and pauses from its controls; full screen opens FullscreenVideoActivity at the same position. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoOverlayTest {

    @After
    public void tearDown() throws Exception {
        // Running this in @After stops the server even when an assertion has failed part way
        // through a test.
        AppRun.stopServer();
    }

    /** The window system's side: the video view's TextureView gets its surface (Robolectric has none to give). */
    private static void giveSurface(CustomVideoView videoView) {
        // The surface is created with texture name 0 and sized to the view's current width and
        // height. The 500 ms idle afterwards covers the 100 ms preparation delay the media player
        // shadow is given, so the state can be asserted right after.
        videoView.onSurfaceTextureAvailable(new SurfaceTexture(0), videoView.getWidth(), videoView.getHeight());
        Touch.idle(500);
    }

    @Test
    public void playsPausesAndGoesFullScreenAtTheSamePosition() throws Exception {
        // Every data source reports a 10000 ms duration and a 100 ms preparation delay. At most
        // about 3.3 s of playback happens before the handover, so the clip never reaches its end
        // during the test.
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        AppRun.startServer();
        final CollectionActivity activity = AppRun.launch().get();
        final ScrollView2D pages = SampleArticle.open(activity);
        SampleArticle.nextPage(pages);
        SampleArticle.nextPage(pages);
        // Two page turns leave the scroll at two page widths. The overlay lookup at (1576, 40)
        // below depends on the third page being shown.
        assertEquals(2 * pages.getWidth(), pages.getScrollX());

        final VideoOverlayView video = (VideoOverlayView) SampleArticle.overlayAt(pages, 1576, 40);
        final CustomVideoView videoView = (CustomVideoView) video.findViewById(R.id.videoView);
        final CustomVideoControls controls = (CustomVideoControls) video.findViewById(R.id.videoControls);

        // A tap on the video starts it, the next one shows its controls.
        Touch.tap(video);
        // The tap alone doesn't reach PLAYING; the player can only start once the surface exists.
        giveSurface(videoView);
        assertEquals(CustomVideoView.State.PLAYING, videoView.getState());
        Touch.idle(2000);
        assertTrue("the video goes on", videoView.getProgress() >= 2000);
        Touch.tap(video);
        assertEquals(View.VISIBLE, controls.getVisibility());

        // The controls' play/pause button pauses it where it is, and plays it on from there.
        final View togglePlay = controls.findViewById(R.id.videoTogglePlayButton);
        Touch.tap(togglePlay);
        assertEquals(CustomVideoView.State.PAUSED, videoView.getState());
        final int pausedAt = videoView.getProgress();
        Touch.idle(1000);
        // While the video is paused, a second of idle time must not move the position.
        assertEquals(pausedAt, videoView.getProgress());
        Touch.tap(togglePlay);
        assertEquals(CustomVideoView.State.PLAYING, videoView.getState());
        Touch.idle(300);

        // Full screen takes over at the same position and plays on there; the inline video lets
        // its player go.
        Touch.tap(controls.findViewById(R.id.videoFullscreenButton));
        final int handedOverAt = videoView.getProgress();
        assertTrue(handedOverAt > pausedAt);
        // After the handover the inline view has released its player, so it reports UNPREPARED
        // rather than PAUSED.
        assertEquals(CustomVideoView.State.UNPREPARED, videoView.getState());
        final Intent fullscreen = shadowOf(activity).getNextStartedActivity();
        assertNotNull("full screen opened", fullscreen);
        assertEquals(FullscreenVideoActivity.class.getName(), fullscreen.getComponent().getClassName());

        // setup() runs create, start and resume on the activity built from the recorded intent.
        final FullscreenVideoActivity player = Robolectric.buildActivity(FullscreenVideoActivity.class, fullscreen)
                .setup().get();
        final CustomVideoView fullscreenView = (CustomVideoView) player.findViewById(R.id.videoView);
        Touch.idle(100);
        giveSurface(fullscreenView);
        assertEquals(CustomVideoView.State.PLAYING, fullscreenView.getState());
        // The 600 ms tolerance is the 100 ms idle plus giveSurface's 500 ms idle, during which the
        // full-screen player may already have advanced.
        assertEquals(handedOverAt, fullscreenView.getProgress(), 600);
    }

    @Test
    public void leavingTheAppPausesTheVideoPlayingOnAfterFullScreen() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo(10000, 100));
        AppRun.startServer();
        final ActivityController<CollectionActivity> app = AppRun.launch();
        final ScrollView2D pages = SampleArticle.open(app.get());
        SampleArticle.nextPage(pages);
        SampleArticle.nextPage(pages);
        final VideoOverlayView video = (VideoOverlayView) SampleArticle.overlayAt(pages, 1576, 40);
        final CustomVideoView videoView = (CustomVideoView) video.findViewById(R.id.videoView);
        Touch.tap(video);
        giveSurface(videoView);
        Touch.tap(video);
        Touch.tap(video.findViewById(R.id.videoFullscreenButton));

        // Back from full screen, the inline video plays on; leaving the app then pauses it.
        final ActivityController<FullscreenVideoActivity> player = Robolectric.buildActivity(FullscreenVideoActivity.class,
                shadowOf(app.get()).getNextStartedActivity()).setup();
        // The full-screen view needs its own surface before it plays; only then is it finished and
        // taken through pause, stop and destroy.
        giveSurface((CustomVideoView) player.get().findViewById(R.id.videoView));
        player.get().finish();
        player.pause().stop().destroy();
        // Back on the collection the inline view must get a surface again before its state returns
        // to PLAYING.
        giveSurface(videoView);
        assertEquals(CustomVideoView.State.PLAYING, videoView.getState());
        // Pausing and stopping the collection activity releases the inline player, which is what
        // UNPREPARED confirms.
        app.pause().stop();
        assertEquals(CustomVideoView.State.UNPREPARED, videoView.getState());
    }
}
