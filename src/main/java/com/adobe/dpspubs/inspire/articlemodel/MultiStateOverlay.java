package com.adobe.dpspubs.inspire.articlemodel;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * A general container for a collection of overlays.
 * <p/>
 * The android binding for an exclusive-view overlay.  This overlay is a container where only a single
 * {@link State} will be displayed at a time. The way states are changed by swiping is set using the
 * #swipeBehavior property.
 */
public class MultiStateOverlay extends BindableOverlay {
    /*
	 * A state is simply a collection of overlays which are displayed together.
	 */
    public static class State {
        // The parent MultiStateOverlay
        public final MultiStateOverlay parent;

        // The contents view that is unique for this state
        public final List<Overlay> children;

        // Unique identifier for this state
        public final String id;

        /**
         * The children list is created empty and is final, so overlays are added in place. Its id
         * is the key that parent.states is expected to use.
         */
        public State(String pName, MultiStateOverlay pParent) {
            id = pName;
            parent = pParent;
            children = new ArrayList<Overlay>();
        }

        @Override
        public String toString() {
            return id;
        }
    }

    /*
	 * The swipe behavior when this overlay is displayed.  This determines whether
	 * the user can swipe left and right, up and down, or not at all.
	 */
    public enum SwipeBehavior {
        /**
         * The REVERSE variants swap the swipe direction along the same axis.
         */
        NONE,
        VERTICAL,
        VERTICAL_REVERSE,
        HORIZONTAL,
        HORIZONTAL_REVERSE
    }

    /**
     * The swipe behavior of the containing layout when this overlay is displayed.  This determines whether
     * the user can swipe left and right, up and down, or not at all.
     */
    public SwipeBehavior swipeBehavior = SwipeBehavior.NONE;

    /**
     * If set, this overlay stays hidden until it is triggered.
     */
    public boolean hiddenUntilTriggered = false;

    /**
     * If set, swiping past the last state continues with the first state and vice versa.
     */
    public boolean circularViewEnabled = false;


    /*
	 * The amount of time to spend transitioning between states, in milliseconds.
	 */
    public int stateTransitionDuration = 500;

    /*
	 * All of the states of this overlay.
	 */
    public final Map<String, State> states = new LinkedHashMap<String, State>();

    /*
	 * The default, or starting state for this exclusive view.
	 */
    public State defaultState;

    /**
     * Constructor for {@link MultiStateOverlay}.
     *
     * @param pId The id of this Overlay.
     */
    public MultiStateOverlay(String pId) {
        // Starts with no states, no swiping and no circular view; transitions take 500 ms.
        super(pId);
    }
}
