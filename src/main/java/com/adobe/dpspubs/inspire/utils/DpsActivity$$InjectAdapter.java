/*
 * Dagger members injector for DpsActivity. attach looks up the PurchasingService binding through
 * the linker, and getDependencies reports it as a member-injection dependency. injectMembers
 * copies the bound instance into the activity's field, so attach must run before it.
 */
package com.adobe.dpspubs.inspire.utils;

import com.adobe.dpspubs.inspire.purchasing.PurchasingService;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

public final class DpsActivity$$InjectAdapter extends Binding<DpsActivity>
implements MembersInjector<DpsActivity> {
	private Binding<PurchasingService> _purchasingService;

	public DpsActivity$$InjectAdapter() {
		// A null provide key and no get method mean this adapter only fills fields of an activity
		// that already exists; it never creates one.
		super(null, "members/com.adobe.dpspubs.inspire.utils.DpsActivity",
				false, DpsActivity.class);
	}

	@Override
	public void attach(Linker linker) {
		_purchasingService = (Binding<PurchasingService>) linker.requestBinding(
				"com.adobe.dpspubs.inspire.purchasing.PurchasingService",
				DpsActivity.class, getClass().getClassLoader());
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(_purchasingService);
	}

	@Override
	public void injectMembers(DpsActivity object) {
		object._purchasingService = _purchasingService.get();
	}
}
