/*
 * Describes the contract shared by content lifecycle delegates. The window state runs from IN_VIEW
 * to EXIT_FAR, and the on… callbacks move content between these states. Ready state and focus are
 * tracked separately from it. Visibility blockers are counted: the first one added hides the
 * content, and removing the last one shows it again, which is reported through the changing
 * visibility signal. Ready-to-display handlers hear of each ready state change.
 */
package com.adobe.dpspubs.inspire.content.delegates;

import com.adobe.dpspubs.inspire.collectionview.controller.WindowLocation;
import com.adobe.dpspubs.inspire.content.IContent;
import com.adobe.dpspubs.inspire.signal.Signal;

/**
 * The lifecycle of a piece of content: the window state it is in, how ready it is to be shown,
 * whether it has focus, and the blockers that keep it hidden.
 */
public interface IContentLifecycle {

    /**
     * Where the content sits relative to the screen. Ordered from closest to furthest:
     * LoadPriority ranks a lower ordinal higher.
     */
    enum LifecycleState {
        /**
         * The web delegates send appear and disappear notices only when content enters or leaves
         * this state.
         */
        IN_VIEW,
        NEAR,
        FAR,
        OUTSIDE,
        /**
         * Reached through onExitFar; delegates release their page, bitmaps or player here.
         */
        EXIT_FAR
    }

    /**
     * How much of the content can be shown. Ordered by increasing readiness: ContentReadyHandler
     * compares ordinals.
     */
    enum ReadyState {
        /**
         * PARTIAL lies between NONE and FULL, so an ordinal comparison treats PARTIAL as more
         * ready than NONE.
         */
        NONE,
        PARTIAL,
        FULL
    }

    LifecycleState getLifecycleState();

    ReadyState getReadyState();

    /**
     * Dispatches the ready-to-display signal when the state changes.
     */
    void setReadyState(ReadyState readyState);

    void onInView();

    /**
     * The content leaves the in-view state but stays loaded.
     */
    void onExitInView();

    /**
     * The sub-priority and window location come with each NEAR or FAR move; the delegates in this
     * package pass them to their superclass without using them.
     */
    void onNear(int subPriority, WindowLocation location);

    void onFar(int subPriority, WindowLocation location);

    void onOutside();

    /**
     * The content is being removed; it releases what it holds.
     */
    void onExitFar();

    void onFocus();

    /**
     * Overlays react strongly to this: a web overlay unloads its page, and audio that does not
     * play in the background is reset.
     */
    void onUnfocus();

    boolean isFocused();

    /**
     * Hides the content until every blocker is removed.
     *
     * @return true if this call hid the content
     */
    boolean addVisibilityBlocker(Object blocker);

    /**
     * @return true if this call removed the last blocker and showed the content
     */
    boolean removeVisibilityBlocker(Object blocker);

    /**
     * The handler receives the content each time its ready state changes.
     */
    void addReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Undoes addReadyToDisplayHandler for the same handler.
     */
    void removeReadyToDisplayHandler(Signal.Handler<IContent> handler);

    /**
     * Dispatches View.VISIBLE or View.INVISIBLE when the blockers change the content's visibility.
     */
    Signal<Integer> getChangingVisibilitySignal();
}
