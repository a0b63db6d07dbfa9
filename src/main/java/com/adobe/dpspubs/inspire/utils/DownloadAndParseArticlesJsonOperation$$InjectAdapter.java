/*
 * Dagger binding that creates DownloadAndParseArticlesJsonOperation and fills its HttpUtils,
 * ArticlesJsonParser and BackgroundExecutor fields. attach resolves the three bindings through the
 * Linker by key, and getDependencies lists them as member-injection dependencies. get builds a new
 * object and injects it. attach must run first, because the binding fields are null until then.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {dagger.internal.Binding Binding} implementation
 * for {@code com.adobe.dpspubs.inspire.utils.DownloadAndParseArticlesJsonOperation}.
 */
public final class DownloadAndParseArticlesJsonOperation$$InjectAdapter extends Binding<DownloadAndParseArticlesJsonOperation> implements MembersInjector<DownloadAndParseArticlesJsonOperation>, Provider<DownloadAndParseArticlesJsonOperation> {
  private Binding<HttpUtils> _httpUtils;
  private Binding<ArticlesJsonParser> _articlesJsonParser;
  private Binding<BackgroundExecutor> _executor;

  public DownloadAndParseArticlesJsonOperation$$InjectAdapter() {
    // The third argument is false, so the binding isn't a singleton and each get() yields a fresh
    // operation with its own result field.
    super("com.adobe.dpspubs.inspire.utils.DownloadAndParseArticlesJsonOperation", "members/com.adobe.dpspubs.inspire.utils.DownloadAndParseArticlesJsonOperation", false, DownloadAndParseArticlesJsonOperation.class);
  }

  @Override
  @SuppressWarnings("unchecked")
  public void attach(Linker linker) {
    _httpUtils = (Binding<HttpUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.HttpUtils", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _articlesJsonParser = (Binding<ArticlesJsonParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.ArticlesJsonParser", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
    _executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", DownloadAndParseArticlesJsonOperation.class, getClass().getClassLoader());
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    injectMembersBindings.add(_httpUtils);
    injectMembersBindings.add(_articlesJsonParser);
    injectMembersBindings.add(_executor);
  }

  @Override
  public DownloadAndParseArticlesJsonOperation get() {
    DownloadAndParseArticlesJsonOperation result = new DownloadAndParseArticlesJsonOperation();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(DownloadAndParseArticlesJsonOperation object) {
    // Assigns straight into the package-private fields, which is why the adapter lives in the
    // target's package; each dependency comes from the get() of its linked binding.
    object._httpUtils = _httpUtils.get();
    object._articlesJsonParser = _articlesJsonParser.get();
    object._executor = _executor.get();
  }
}
