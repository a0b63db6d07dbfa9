/*
 * Supplies OverlayFactory instances to a Dagger 1 object graph through field injection. The
 * constructor registers the binding under the class's provide key and its "members/" key, and
 * marks it as a singleton. attach() must run first: it asks the Linker to resolve all nine
 * collaborator bindings by fully qualified type name and stores them in fields. getDependencies()
 * then reports those bindings to the graph. get() builds an OverlayFactory with its no-argument
 * constructor and fills its fields through injectMembers().
 */
package com.adobe.dpspubs.inspire.content.overlays;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.content.MediaPlaybackManager;
import com.adobe.dpspubs.inspire.content.RendererFactory;
import com.adobe.dpspubs.inspire.image.BitmapFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.BitmapUtils;
import com.adobe.dpspubs.inspire.utils.MediaUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class OverlayFactory$$InjectAdapter extends Binding<OverlayFactory> implements MembersInjector<OverlayFactory>, Provider<OverlayFactory> {
  /**
   * Each field stays null until attach() runs, so get() or injectMembers() called before linking
   * would throw a NullPointerException.
   */
  private Binding<RendererFactory> _rendererFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<BitmapFactory> _bitmapFactory;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<BitmapUtils> _bitmapUtils;
  private Binding<BackgroundExecutor> _executor;
  private Binding<MediaPlaybackManager> _mediaManager;
  private Binding<MediaUtils> _mediaUtils;

  public OverlayFactory$$InjectAdapter() {
    // The arguments are the provide key (the plain class name), the members-injection key (the
    // class name with a "members/" prefix), the singleton flag set to true to match @Singleton on
    // OverlayFactory, and the class named as requiring this binding.
    super("com.adobe.dpspubs.inspire.content.overlays.OverlayFactory", "members/com.adobe.dpspubs.inspire.content.overlays.OverlayFactory", true, OverlayFactory.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    // Each request is keyed by the dependency's fully qualified type name. OverlayFactory is given
    // as the requester, and this adapter's class loader is the one used to look up the
    // dependency's binding.
    _rendererFactory = (Binding<RendererFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.content.RendererFactory", OverlayFactory.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", OverlayFactory.class, getClass().getClassLoader());
    _bitmapFactory = (Binding<BitmapFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.image.BitmapFactory", OverlayFactory.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", OverlayFactory.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", OverlayFactory.class, getClass().getClassLoader());
    _bitmapUtils = (Binding<BitmapUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.BitmapUtils", OverlayFactory.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", OverlayFactory.class, getClass().getClassLoader());
    _mediaManager = (Binding<MediaPlaybackManager>) linker.requestBinding("com.adobe.dpspubs.inspire.content.MediaPlaybackManager", OverlayFactory.class, getClass().getClassLoader());
    _mediaUtils = (Binding<MediaUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.MediaUtils", OverlayFactory.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into the members-injection set and none into getBindings.
    // OverlayFactory is built with a no-argument constructor, so none of these bindings is a
    // constructor argument.
    injectMembersBindings.add(_rendererFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_bitmapFactory);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_bitmapUtils);
    injectMembersBindings.add(_executor);
    injectMembersBindings.add(_mediaManager);
    injectMembersBindings.add(_mediaUtils);
  }

  @Override
  public OverlayFactory get() {
    // The result is a new instance each time get() is called; this method does no caching itself.
    OverlayFactory result = new OverlayFactory();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(OverlayFactory object) {
    // Each call resolves a dependency from its linked binding and writes it straight into
    // OverlayFactory's package-private field of the same name.
    object._rendererFactory = _rendererFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._bitmapFactory = _bitmapFactory.get();
    object._threadUtils = _threadUtils.get();
    object._signalFactory = _signalFactory.get();
    object._bitmapUtils = _bitmapUtils.get();
    object._executor = _executor.get();
    object._mediaManager = _mediaManager.get();
    object._mediaUtils = _mediaUtils.get();
  }
}
