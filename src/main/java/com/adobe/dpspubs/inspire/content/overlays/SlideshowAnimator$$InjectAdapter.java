/*
 * Supplies Dagger field injection for SlideshowAnimator. attach resolves the AnimatorSetFactory
 * binding, getDependencies declares it, and injectMembers writes its value into the animator's
 * package-visible field. SlideshowAnimator's constructor triggers this injection before it calls
 * createAnimatorSet on that field.
 */
package com.adobe.dpspubs.inspire.content.overlays;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class SlideshowAnimator$$InjectAdapter extends Binding<SlideshowAnimator>
        implements MembersInjector<SlideshowAnimator> {

    private Binding<AnimatorSetFactory> _animatorSetFactory;

    public SlideshowAnimator$$InjectAdapter() {
        super(null, "members/com.adobe.dpspubs.inspire.content.overlays.SlideshowAnimator", false,
                SlideshowAnimator.class);
    }

    @Override
    public void attach(Linker linker) {
        _animatorSetFactory = (Binding<AnimatorSetFactory>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.content.overlays.AnimatorSetFactory", SlideshowAnimator.class,
                getClass().getClassLoader());
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
        injectMembersBindings.add(_animatorSetFactory);
    }

    @Override
    public void injectMembers(SlideshowAnimator object) {
        // If attach has not run, _animatorSetFactory is still null here.
        object._animatorSetFactory = _animatorSetFactory.get();
    }
}
