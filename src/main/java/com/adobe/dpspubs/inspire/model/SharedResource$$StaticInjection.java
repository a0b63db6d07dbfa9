package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

/**
 * A {@code static} field injector.
 *
 * @generated
 */
public final class SharedResource$$StaticInjection extends StaticInjection {
	private Binding<PersistenceManager> _persistenceManager;
	private Binding<SignalFactory> _signalFactory;

	@Override
	public void attach(Linker linker) {
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", SharedResource.class, getClass().getClassLoader());
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", SharedResource.class, getClass().getClassLoader());
	}

	@Override
	public void inject() {
		SharedResource._signalFactory = _signalFactory.get();
		SharedResource._persistenceManager = _persistenceManager.get();
	}
}
