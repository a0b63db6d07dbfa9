/*
 * Creates a new, empty AnimatorSet on each call for slideshow transitions.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import android.animation.AnimatorSet;

/**
 * Creates the animator sets of slideshow transitions.
 */
public class AnimatorSetFactory {

    public AnimatorSet createAnimatorSet() {
        return new AnimatorSet();
    }
}
