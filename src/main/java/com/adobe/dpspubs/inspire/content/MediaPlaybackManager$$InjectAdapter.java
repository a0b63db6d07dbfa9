/*
 * Lets Dagger both construct and members-inject MediaPlaybackManager, whose only injected field is
 * _mediaUtils. attach looks up that binding and getDependencies reports it. get and injectMembers
 * then fill the field in.
 */
package com.adobe.dpspubs.inspire.content;

import com.adobe.dpspubs.inspire.utils.MediaUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * Injection Dagger .java class file<br>
 *
 */
public final class MediaPlaybackManager$$InjectAdapter extends Binding<MediaPlaybackManager> implements MembersInjector<MediaPlaybackManager>, Provider<MediaPlaybackManager> {
  private Binding<MediaUtils> _mediaUtils;

  public MediaPlaybackManager$$InjectAdapter() {
    // Registered under both the provide key and the members key and marked as a singleton, so the
    // graph shares one instance.
    super("com.adobe.dpspubs.inspire.content.MediaPlaybackManager", "members/com.adobe.dpspubs.inspire.content.MediaPlaybackManager", true, MediaPlaybackManager.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.MediaUtils", MediaPlaybackManager.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public MediaPlaybackManager get() {
    MediaPlaybackManager result = new MediaPlaybackManager();
    // The no-argument constructor may already have injected itself from the application graph;
    // this call sets _mediaUtils again from the linked binding.
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(MediaPlaybackManager object) {
    object._mediaUtils = _mediaUtils.get();
  }

}
