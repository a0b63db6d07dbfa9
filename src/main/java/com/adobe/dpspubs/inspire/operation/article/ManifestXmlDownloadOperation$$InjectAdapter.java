/*
 * Fills the injected field of a ManifestXmlDownloadOperation. attach looks up the
 * EntitlementService binding and the members binding of AbstractArticleDownloadOperation, and
 * getDependencies reports both. injectMembers sets the entitlement service, then passes the object
 * on to the base-class injector; it needs attach to have run first.
 */
package com.adobe.dpspubs.inspire.operation.article;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class ManifestXmlDownloadOperation$$InjectAdapter extends Binding<ManifestXmlDownloadOperation>	implements MembersInjector<ManifestXmlDownloadOperation> {
	private Binding<AbstractArticleDownloadOperation> supertype;

	public ManifestXmlDownloadOperation$$InjectAdapter() {
		// With no provide key, this binding can only inject into an existing instance, never
		// create one.
		super(null, "members/com.adobe.dpspubs.inspire.operation.article.ManifestXmlDownloadOperation", false, ManifestXmlDownloadOperation.class);
	}

	@Override
	public void attach(Linker linker) {
		_entitlementService = (Binding<EntitlementService>)linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", ManifestXmlDownloadOperation.class, getClass().getClassLoader());
		supertype = (Binding<AbstractArticleDownloadOperation>)linker.requestBinding("members/com.adobe.dpspubs.inspire.operation.article.AbstractArticleDownloadOperation", ManifestXmlDownloadOperation.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_entitlementService);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(ManifestXmlDownloadOperation object) {
		object._entitlementService = _entitlementService.get();
		// The base-class injector runs last and fills the fields declared on
		// AbstractArticleDownloadOperation.
		supertype.injectMembers(object);
	}

	private Binding<EntitlementService> _entitlementService;
}
