/*
 * Fills MasterAccount's static _persistenceManager: attach looks up the PersistenceManager binding
 * and inject stores its value, which must happen before MasterAccount.getDao first runs.
 */
package com.adobe.dpspubs.inspire.model.preflight;

import com.adobe.dpspubs.inspire.persistence.PersistenceManager;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class MasterAccount$$StaticInjection extends StaticInjection
{
	private Binding<PersistenceManager> _persistenceManager;
	
	@Override
	public void attach(Linker linker)
	{
		_persistenceManager = (Binding<PersistenceManager>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.PersistenceManager", MasterAccount.class, getClass().getClassLoader());
	}
	
	@Override
	public void inject()
	{
		MasterAccount._persistenceManager = _persistenceManager.get();
	}
}
