/*
 * Holds the shared playback state of one video overlay, its seek position and playing flag.
 * Setters write under the inherited write lock and then may dispatch a change signal carrying the
 * sender, so listeners read the new value back through the read-locked getters. It also keeps a
 * finished-playback seek time and a tracker built from the overlay, its article and its collection
 * element.
 */
package com.adobe.dpspubs.inspire.collectionview.model;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.analytics.OverlayTracker;
import com.adobe.dpspubs.inspire.analytics.VideoOverlayTracker;
import com.adobe.dpspubs.inspire.articlemodel.VideoOverlay;
import com.adobe.dpspubs.inspire.content.overlays.CustomVideoView;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

/**
 * Class providing the view model for {@link VideoOverlay}s.
 *
 */
public class VideoOverlayViewModel extends AbstractContentViewModel<VideoOverlay> {

	private int _seekTime = 0;
	private boolean _isPlaying = false;
	/**
	 * -1 means no finished seek time is set; this field is read and written outside the lock, and
	 * reset() leaves it unchanged.
	 */
	private int _finishedPlayingSeekTime = -1;

	/**
	 * Field initializers run after the superclass constructor has injected _signalFactory, so it
	 * is already non-null here.
	 */
	private final SignalFactory.SignalImpl<CustomVideoView> _seekTimeChangedSignal = _signalFactory.createSignal();
	private final SignalFactory.SignalImpl<Object> _isPlayingChangedSignal = _signalFactory.createSignal();
	private VideoOverlayTracker _tracker;

    /**
     * Creates a view model for the given model overlay.
     *
     * @param overlay
     *            The <em>model</em> object that defines the content overlay.
     * @param dynamicContent
     *            The DynamicContent that contains the overlay.
     * @param collectionElement
     *            The CollectionElement used for tracking.
     */
    public VideoOverlayViewModel(VideoOverlay overlay, DynamicContent dynamicContent, CollectionElement collectionElement) {
        super(overlay, dynamicContent);

        MainApplication.getApplication().getApplicationGraph().inject(this);

        // The cast needs dynamicContent to be an Article or null; any other DynamicContent throws
        // ClassCastException.
        _tracker = new VideoOverlayTracker(overlay, (Article) dynamicContent, collectionElement);
	}

	public SignalFactory.SignalImpl<CustomVideoView> getSeekTimeChangedSignal() {
		return _seekTimeChangedSignal;
	}

	/**
	 * The signal carries only the sender, not the new time, so handlers must call getSeekTime() to
	 * get the value.
	 */
	public void setSeekTime(int seekTime, CustomVideoView sender, DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_seekTime = seekTime;
		} finally {
			_writeLock.unlock();
		}

		// Dispatch runs after the lock is released, so handlers do not hold it; with NO the value
		// changes silently.
		if (dispatchChange == DispatchChange.YES)
			_seekTimeChangedSignal.dispatch(sender);
	}

	public int getSeekTime() {
		_readLock.lock();
		try {
			return _seekTime;
		} finally {
			_readLock.unlock();
		}
	}

	public SignalFactory.SignalImpl<Object> getIsPlayingChangedSignal() {
		return _isPlayingChangedSignal;
	}

	/**
	 * Same pattern as setSeekTime: a locked write, then an optional dispatch of the sender outside
	 * the lock.
	 */
	public void setPlaying(boolean playing, Object sender, DispatchChange dispatchChange) {
		_writeLock.lock();
		try {
			_isPlaying = playing;
		} finally {
			_writeLock.unlock();
		}

		if (dispatchChange == DispatchChange.YES)
			_isPlayingChangedSignal.dispatch(sender);
	}

	public boolean isPlaying() {
		_readLock.lock();
		try {
			return _isPlaying;
		} finally {
			_readLock.unlock();
		}
	}

	public void setFinishedSeekTime(int seekTime) {
		_finishedPlayingSeekTime = seekTime;
	}

	/**
	 * Returns -1 if no finished seek time has been set.
	 *
	 * @return int
	 */
	public int getFinishedSeekTime() {
		return _finishedPlayingSeekTime;
	}

	/**
	 * Both fields are cleared under one write-lock hold, so locked readers never see a half reset;
	 * no signal is dispatched.
	 */
	public void reset() {
		_writeLock.lock();
		try {
			_isPlaying = false;
			_seekTime = 0;
		} finally {
			_writeLock.unlock();
		}
	}

	public OverlayTracker getTracker() {
		return _tracker;
	}
}
