/*
 * Creates ArticleViewUtils instances and fills their BackgroundExecutor field. attach resolves the
 * executor binding, getDependencies reports it, and get builds an instance with the no-argument
 * constructor and then calls injectMembers to set _executor. attach has to run before get, or
 * _executor is still null.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A {@link Binding} to create instances of {@link ArticleViewUtils}.
 */
public final class ArticleViewUtils$$InjectAdapter extends Binding<ArticleViewUtils> implements MembersInjector<ArticleViewUtils>, Provider<ArticleViewUtils> {

	// Fields
	private Binding<BackgroundExecutor> _executor;

	public ArticleViewUtils$$InjectAdapter() {
		// Unlike a members-only binding, this one has a provide key, so the graph can ask it for
		// an instance. The true flag marks the binding as a singleton.
		super("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", "members/com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", true, ArticleViewUtils.class);
	}

	@Override
	public void attach(Linker linker) {
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", ArticleViewUtils.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_executor);
	}

	@Override
	public ArticleViewUtils get() {
		ArticleViewUtils result = new ArticleViewUtils();
		injectMembers(result);
		return result;
	}

	@Override
	public void injectMembers(ArticleViewUtils object) {
		object._executor = _executor.get();
	}

}
