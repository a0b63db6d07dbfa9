/*
 * Dagger members-injection binding for HtmlArticleContentViewController. attach resolves bindings
 * for ContentFactory, ArticleViewUtils and the superclass's members, getDependencies reports all
 * three to the graph, and injectMembers sets the two fields before handing the object to the
 * superclass injection. attach has to run before the other two methods, because until then all
 * three binding fields are null.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.content.ContentFactory;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class HtmlArticleContentViewController$$InjectAdapter extends Binding<HtmlArticleContentViewController>
		implements MembersInjector<HtmlArticleContentViewController> {
	private Binding<ContentFactory> _contentFactory;
	private Binding<ArticleViewUtils> _articleViewUtils;
	private Binding<AbstractArticleContentViewController> supertype;

	/**
	 * The null provide key and false singleton flag make this binding inject members into an
	 * existing object only; it never constructs one.
	 */
	public HtmlArticleContentViewController$$InjectAdapter() {
		super(null, "members/com.adobe.dpspubs.inspire.collectionview.controller.HtmlArticleContentViewController", false,
				HtmlArticleContentViewController.class);
	}

	@SuppressWarnings("unused")
	@Override
	public void attach(Linker linker) {
		_contentFactory = (Binding<ContentFactory>)linker.requestBinding("com.adobe.dpspubs.inspire.content.ContentFactory", HtmlArticleContentViewController.class, getClass()
				.getClassLoader());
		_articleViewUtils = (Binding<ArticleViewUtils>)linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewUtils", HtmlArticleContentViewController.class,
				getClass().getClassLoader());
		// The two trailing flags relax the lookup, so the superclass members binding is accepted
		// even if that class has no injectable members of its own.
		supertype = (Binding<AbstractArticleContentViewController>)linker.requestBinding("members/com.adobe.dpspubs.inspire.collectionview.controller.AbstractArticleContentViewController",
				HtmlArticleContentViewController.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_contentFactory);
		injectMembersBindings.add(_articleViewUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(HtmlArticleContentViewController object) {
		object._contentFactory = _contentFactory.get();
		object._articleViewUtils = _articleViewUtils.get();
		// Superclass fields are filled after this class's own fields, on the same object.
		supertype.injectMembers(object);
	}
}
