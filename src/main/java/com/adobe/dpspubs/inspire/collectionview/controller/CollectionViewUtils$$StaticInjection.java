/*
 * Dagger static-injection helper: attach asks the linker for the ArticleViewUtils binding by its
 * class name, and inject, which needs attach to have run first, stores the bound instance in
 * CollectionViewUtils' static field.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class CollectionViewUtils$$StaticInjection extends StaticInjection {
	private Binding<ArticleViewUtils> _articleViewUtils;

	@SuppressWarnings("unused")
	@Override 
	public void attach(Linker linker) {
		_articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", CollectionViewUtils.class, getClass().getClassLoader());
	}

	
	@Override 
	public void inject() {
		CollectionViewUtils._articleViewUtils = _articleViewUtils.get();
	}

}
