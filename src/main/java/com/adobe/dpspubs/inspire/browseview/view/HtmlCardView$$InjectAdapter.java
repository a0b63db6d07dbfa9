/*
 * Injects the dependencies of an existing HtmlCardView through Dagger members injection. The
 * linker first calls attach, which looks up one binding for each injected field by its fully
 * qualified type name, plus a members binding for CardView. getDependencies then reports all of
 * them as members-injection dependencies. injectMembers copies each binding's value into the
 * matching field, then hands the object to the CardView binding so that inherited fields are
 * filled as well.
 */
package com.adobe.dpspubs.inspire.browseview.view;

import com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationManager;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;
import com.adobe.dpspubs.inspire.utils.ViewUtils;
import com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@code dagger.internal.Binding} implementation for {@link com.adobe.dpspubs.inspire.browseview.view.HtmlCardView}.
 * This adapter will cause HtmlCardView to be
 * initialized with {@code dagger.ObjectGraph} by field instead of constructor.
 */
public final class HtmlCardView$$InjectAdapter
    extends
      Binding<HtmlCardView> implements MembersInjector<HtmlCardView> {
  private Binding<OperationManager> _operationManager;
  private Binding<OperationFactory> _operationFactory;
  private Binding<ArticleViewUtils> _articleViewUtils;
  private Binding<ThreadUtils> _threadUtils;
  private Binding<PurgeManager> _purgeManager;
  private Binding<SharedResourceUtils> _sharedResourceUtils;
  private Binding<NetworkUtils> _networkUtils;
  private Binding<ViewUtils> _viewUtils;
  /**
   * Members binding of the parent class, used to fill the fields HtmlCardView inherits from
   * CardView.
   */
  private Binding<CardView> supertype;

  public HtmlCardView$$InjectAdapter() {
    // With a null provide key and only a members key, this binding fills the fields of an instance
    // built elsewhere rather than constructing one; HtmlCardView's constructor triggers it by
    // calling inject(this).
    super(null, "members/com.adobe.dpspubs.inspire.browseview.view.HtmlCardView", false, HtmlCardView.class);
  }

  /**
   * Used internally by ObjectGraphs to initialize the bindings in this class.
   */
  @Override public void attach(Linker linker) {
    // Keys are class-name strings, so if a dependency type is renamed or moved, its string here no
    // longer matches that type's binding.
    _operationManager = (Binding<OperationManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationManager", HtmlCardView.class, getClass().getClassLoader());
    _operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", HtmlCardView.class, getClass().getClassLoader());
    _articleViewUtils = (Binding<ArticleViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", HtmlCardView.class, getClass().getClassLoader());
    _threadUtils = (Binding<ThreadUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.ThreadUtils", HtmlCardView.class, getClass().getClassLoader());
    _purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", HtmlCardView.class, getClass().getClassLoader());
    _sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", HtmlCardView.class, getClass().getClassLoader());
    _networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", HtmlCardView.class, getClass().getClassLoader());
    _viewUtils = (Binding<ViewUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ViewUtils", HtmlCardView.class, getClass().getClassLoader());
    // The members/ prefix asks for the parent's field injector rather than a provider of CardView
    // instances.
    supertype = (Binding<CardView>) linker.requestBinding("members/com.adobe.dpspubs.inspire.browseview.view.CardView", HtmlCardView.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // All nine bindings go into the members set and none into getBindings, because nothing is
    // passed to a constructor.
    injectMembersBindings.add(_operationManager);
    injectMembersBindings.add(_operationFactory);
    injectMembersBindings.add(_articleViewUtils);
    injectMembersBindings.add(_threadUtils);
    injectMembersBindings.add(_purgeManager);
    injectMembersBindings.add(_sharedResourceUtils);
    injectMembersBindings.add(_networkUtils);
    injectMembersBindings.add(_viewUtils);
    injectMembersBindings.add(supertype);
  }

  @Override public void injectMembers(HtmlCardView object) {
    // Fields are assigned directly, which works because the adapter shares HtmlCardView's package
    // and the fields have package access.
    object._operationManager = _operationManager.get();
    object._operationFactory = _operationFactory.get();
    object._articleViewUtils = _articleViewUtils.get();
    object._threadUtils = _threadUtils.get();
    object._purgeManager = _purgeManager.get();
    object._sharedResourceUtils = _sharedResourceUtils.get();
    object._networkUtils = _networkUtils.get();
    object._viewUtils = _viewUtils.get();
    // The parent's fields are filled last, after all of this class's own fields.
    supertype.injectMembers(object);
  }
}
