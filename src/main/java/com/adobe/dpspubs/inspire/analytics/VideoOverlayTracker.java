/*
 * Tracks analytics for a video overlay in two layers. At the overlay level, the parent's
 * trackStart and trackStop calls are passed on only when they alternate. At the video level,
 * playback events go out as media events through the inherited tracker. trackVideoStart must come
 * first: its first call builds the media settings and stores them in the shared metrics map, and
 * the stop, pause and resume methods log a warning and return until that key exists. Before
 * sending, each video call writes the position in whole seconds into that map. A state enum drops
 * repeated events such as two pauses in a row.
 */
package com.adobe.dpspubs.inspire.analytics;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.mobile.Media;
import com.adobe.mobile.MediaSettings;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;

public class VideoOverlayTracker extends OverlayTracker {
    /**
     * Current playback state. It starts as UNINITIALIZED and becomes PLAYING, PAUSED or STOPPED
     * after the first video call; the video methods compare against it to drop duplicate events.
     */
    private VideoPlayState _videoPlayState;
    /**
     * Flag that makes overlay start and stop alternate: a second start with no stop in between
     * forwards nothing.
     */
    private AtomicBoolean _isOverlayStarted;
    /**
     * Map sent with every media event. It holds mediaSettings, videoName and progress, and
     * progress is overwritten before each event.
     */
    protected Map<String, Object> _mediaMetrics = new ConcurrentHashMap<>();

    public VideoOverlayTracker(Overlay overlay, 
                               Article article,
                               CollectionElement collectionElement) {
        super(overlay, article, collectionElement);
        _videoPlayState = VideoPlayState.UNINITIALIZED;
        _isOverlayStarted = new AtomicBoolean(false);
        // Fields of this object are injected from the application's object graph once the parent
        // constructor has run.
        MainApplication.getApplication().getApplicationGraph().inject(this);
    }
    

    @Override
    public void trackStart(boolean isAutoplay) {
        // Only the call that flips the flag from false to true forwards, so a repeated start is
        // ignored until trackStop resets it.
        if(_isOverlayStarted.compareAndSet(false, true)) {
            super.trackStart(isAutoplay);
        }
    }

    @Override
    public void trackStop() {
        if(_isOverlayStarted.compareAndSet(true, false)) {
            super.trackStop();
        }
    }
    
    /**
     * Positions are divided by 1000 and rounded up, so a playPosition of 1500 is sent as progress
     * 2.0.
     */
    public void trackVideoStart(int duration, int playPosition) {
        synchronized (_videoPlayState) {
            // Only the very first start builds the media settings; later starts reuse them.
            if(_videoPlayState == VideoPlayState.UNINITIALIZED) {
                initializeMediaSettings(duration);
            }
            
            // A start while already PLAYING is dropped, but a start after a pause or stop sends
            // VideoStart again.
            if(_videoPlayState != VideoPlayState.PLAYING) {
                _mediaMetrics.put("progress", Math.ceil(playPosition / 1000.0));
                _tracker.trackMedia("VideoStart", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }
    
    public void trackVideoStop(int progress) {
        // Without media settings no media event can be sent, so nothing happens before the first
        // trackVideoStart.
        if(!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }
        synchronized (_videoPlayState) {
            // A second stop in a row is dropped; progress 2300 would be sent as 3.0.
            if(_videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
                _tracker.trackMedia("VideoStop", _mediaMetrics);
                _videoPlayState = VideoPlayState.STOPPED;
            }
        }
    }
    
    public void trackVideoPause(int progress) {
        if(!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }
        synchronized (_videoPlayState) {
            // Pausing after a stop, or pausing twice, sends nothing. Because the guard above means
            // start has already run, in practice a pause is reported only while playing.
            if(_videoPlayState != VideoPlayState.PAUSED && _videoPlayState != VideoPlayState.STOPPED) {
                _mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
                _tracker.trackMedia("VideoPause", _mediaMetrics);
                _videoPlayState = VideoPlayState.PAUSED;
            }
        }
    }
    
    public void trackVideoResume(int progress) {
        if(!_mediaMetrics.containsKey("mediaSettings")) {
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has not yet been initialized. VideoStart was never called");
            return;
        }
        synchronized (_videoPlayState) {
            // Resume reports from either PAUSED or STOPPED and returns the state to PLAYING.
            if(_videoPlayState != VideoPlayState.PLAYING) {
                _mediaMetrics.put("progress", Math.ceil(progress / 1000.0));
                _tracker.trackMedia("VideoResume", _mediaMetrics);
                _videoPlayState = VideoPlayState.PLAYING;
            }
        }
    }
    
    /**
     * The video name comes from the overlay metrics' id. Duration is floored to whole seconds, so
     * 95999 becomes 95.0, while progress values are rounded up instead.
     */
    private void initializeMediaSettings(int duration) {
        if(!_mediaMetrics.containsKey("mediaSettings")) {
            String videoName = (String) _overlayMetrics.getData("id");
            MediaSettings mediaSettings = Media.settingsWith(
                videoName,
                Math.floor(duration / 1000.0),
                "Android Native Player",
                "Android Native Player Id"
            );
            mediaSettings.milestones = "25,50,75";
            mediaSettings.segmentByMilestones = true;
            mediaSettings.completeCloseOffsetThreshold = 2;

            // ConcurrentHashMap rejects null values, so a missing id leaves the videoName key out
            // rather than storing null.
            if(videoName != null) {
                _mediaMetrics.put("videoName", videoName);
            }
            _mediaMetrics.put("mediaSettings", mediaSettings);
        }
        else {
            // A repeated call keeps the existing settings untouched and only logs.
            DpsLog.w(DpsLogCategory.ANALYTICS, "MediaSettings has already been initialized. MediaSettings should only be initialized once");
        }
    }

    /**
     * The Enum for the Video Overlay Tracker.
     */
    public enum VideoPlayState {
        UNINITIALIZED, PLAYING, PAUSED, STOPPED
    }
}
