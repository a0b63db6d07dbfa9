/*
 * Fills the three injected fields of an already built ScrollView2D. attach resolves the thread
 * utilities, gesture detector and scroller factory bindings. getDependencies lists all three as
 * member dependencies, and injectMembers assigns each field from its binding. attach must run
 * first, since the bindings are null until then.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;
import com.adobe.dpspubs.inspire.utils.factories.ScrollerFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A binding for members of {@code com.adobe.dpspubs.inspire.content.ScrollView2D}.
 *
 * Note: This class was created automatically by Dagger. It should not
 * be modified by hand.
 *
 */

public final class ScrollView2D$$InjectAdapter extends Binding<ScrollView2D>
    implements MembersInjector<ScrollView2D> {
  private Binding<DpsGestureDetector> _gestureDetector;
  private Binding<ScrollerFactory> _scrollerFactory;
  private Binding<ThreadUtils> _threadUtils;

  public ScrollView2D$$InjectAdapter() {
    // The null provide key means this adapter never constructs a ScrollView2D; it chains to no
    // superclass injector, so only these three fields are set.
    super(null, "members/com.adobe.dpspubs.inspire.content.ScrollView2D", false, ScrollView2D.class);
  }

  @SuppressWarnings("unchecked")
  @Override
  public void attach(Linker linker) {
      _threadUtils = (Binding<ThreadUtils>)
        linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", ScrollView2D.class, getClass().getClassLoader());
      _gestureDetector = (Binding<DpsGestureDetector>)
        linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.gesture.DpsGestureDetector", ScrollView2D.class, getClass().getClassLoader());
      _scrollerFactory = (Binding<ScrollerFactory>)
        linker.requestBinding("com.adobe.dpspubs.inspire.utils.factories.ScrollerFactory", ScrollView2D.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
      injectMembersBindings.add(_threadUtils);
      injectMembersBindings.add(_gestureDetector);
      injectMembersBindings.add(_scrollerFactory);
  }

  @Override
  public void injectMembers(ScrollView2D object) {
      // Each value comes from its binding's get at injection time; whether views share an instance
      // depends on how those bindings are scoped.
      object._threadUtils = _threadUtils.get();
      object._gestureDetector = _gestureDetector.get();
      object._scrollerFactory = _scrollerFactory.get();
  }
}
