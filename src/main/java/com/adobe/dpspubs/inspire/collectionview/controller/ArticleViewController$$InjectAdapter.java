/*
 * Supplies the dependencies of an ArticleViewController instance through Dagger's Binding and
 * Linker machinery, without constructing the controller itself. attach must run first: it asks the
 * Linker for one binding per dependency, plus a members binding for AbstractEntityViewController.
 * getDependencies then reports those bindings to the graph. injectMembers reads a value from each
 * binding into the matching controller field. Calling getDependencies or injectMembers before
 * attach would meet null binding fields.
 */
package com.adobe.dpspubs.inspire.collectionview.controller;

import com.adobe.dpspubs.inspire.analytics.CollectionEvents;
import com.adobe.dpspubs.inspire.content.MemoryManager;
import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.purge.PurgeManager;
import com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager;
import com.adobe.dpspubs.inspire.utils.NetworkUtils;
import com.adobe.dpspubs.inspire.utils.SharedResourceUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * A {@link Binding} to inject members of {@link ArticleViewController}.
 */
public final class ArticleViewController$$InjectAdapter extends Binding<ArticleViewController> implements MembersInjector<ArticleViewController> {

	// Fields
	private Binding<ViewControllerFactory> _controllerFactory;
	private Binding<MemoryManager> _memoryManager;
	private Binding<PurgeManager> _purgeManager;
	private Binding<PeekabooManager> _peekabooManager;
	private Binding<OperationFactory> _operationFactory;
	private Binding<NetworkUtils> _networkUtils;
	private Binding<EntitlementService> _entitlementService;
	private Binding<CollectionEvents> _collectionEvents;
	private Binding<SharedResourceUtils> _sharedResourceUtils;
	private Binding<AbstractEntityViewController> supertype;

	public ArticleViewController$$InjectAdapter() {
		// The null provide key means this binding can only inject an existing
		// ArticleViewController and cannot create one. The members key is what the Linker looks
		// up. The false argument marks it as not a singleton.
		super(null, "members/com.adobe.dpspubs.inspire.collectionview.controller.ArticleViewController", false, ArticleViewController.class);
	}

	@Override
	public void attach(Linker linker) {
		// Each dependency is requested by its fully qualified class name, with
		// ArticleViewController as the requester and this adapter's class loader used to find its
		// adapter.
		_controllerFactory = (Binding<ViewControllerFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.collectionview.controller.ViewControllerFactory", ArticleViewController.class, getClass().getClassLoader());
		_memoryManager = (Binding<MemoryManager>) linker.requestBinding("com.adobe.dpspubs.inspire.content.MemoryManager", ArticleViewController.class, getClass().getClassLoader());
		_purgeManager = (Binding<PurgeManager>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.purge.PurgeManager", ArticleViewController.class, getClass().getClassLoader());
		_peekabooManager = (Binding<PeekabooManager>) linker.requestBinding("com.adobe.dpspubs.inspire.placeholder.peekaboo.PeekabooManager", ArticleViewController.class, getClass().getClassLoader());
		_operationFactory = (Binding<OperationFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.operation.OperationFactory", ArticleViewController.class, getClass().getClassLoader());
		_networkUtils = (Binding<NetworkUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.NetworkUtils", ArticleViewController.class, getClass().getClassLoader());
		_entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", ArticleViewController.class, getClass().getClassLoader());
		_collectionEvents = (Binding<CollectionEvents>) linker.requestBinding("com.adobe.dpspubs.inspire.analytics.CollectionEvents", ArticleViewController.class, getClass().getClassLoader());
		_sharedResourceUtils = (Binding<SharedResourceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.SharedResourceUtils", ArticleViewController.class, getClass().getClassLoader());
		// The two extra flags are mustHaveInjections false and library true. They let
		// AbstractEntityViewController be linked even if it declares no injected members itself.
		supertype = (Binding<AbstractEntityViewController>) linker.requestBinding("members/com.adobe.dpspubs.inspire.collectionview.controller.AbstractEntityViewController", ArticleViewController.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		// Every binding goes into injectMembersBindings and getBindings stays untouched, because
		// this adapter only injects members and never provides a constructed instance.
		injectMembersBindings.add(_controllerFactory);
		injectMembersBindings.add(_memoryManager);
		injectMembersBindings.add(_purgeManager);
		injectMembersBindings.add(_peekabooManager);
		injectMembersBindings.add(_operationFactory);
		injectMembersBindings.add(_networkUtils);
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(_collectionEvents);
		injectMembersBindings.add(_sharedResourceUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(ArticleViewController object) {
		// Each get() returns whatever the dependency's own binding provides, so scoping (shared
		// singleton or new instance) is decided there, not here.
		object._controllerFactory = _controllerFactory.get();
		object._memoryManager = _memoryManager.get();
		object._purgeManager = _purgeManager.get();
		object._peekabooManager = _peekabooManager.get();
		object._operationFactory = _operationFactory.get();
		object._networkUtils = _networkUtils.get();
		object._entitlementService = _entitlementService.get();
		object._collectionEvents = _collectionEvents.get();
		object._sharedResourceUtils = _sharedResourceUtils.get();
		// The superclass's members are injected last, after all of this class's fields have been
		// assigned.
		supertype.injectMembers(object);
	}

}
