/*
 * Empty base implementation of the transition callbacks. The android.transition package exists
 * only from API level 19.
 */
package com.adobe.dpspubs.inspire.transition;

import android.transition.Transition;

/**
 * A {@link Transition.TransitionListener} whose callbacks do nothing, so that a listener only overrides the ones it
 * needs.
 */
public class SimpleTransitionListener implements Transition.TransitionListener {

    @Override
    public void onTransitionStart(Transition transition) {
    }

    @Override
    public void onTransitionEnd(Transition transition) {
    }

    @Override
    public void onTransitionCancel(Transition transition) {
    }

    @Override
    public void onTransitionPause(Transition transition) {
    }

    @Override
    public void onTransitionResume(Transition transition) {
    }
}
