/*
 * Lets Dagger build and fill MasterAccount objects. attach looks up the BackgroundExecutor binding
 * through the linker, and getDependencies reports it as a members-injection dependency. get and
 * injectMembers then copy its value into the _executor field, so attach must run before either of
 * them.
 */
package com.adobe.dpspubs.inspire.model.preflight;

import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class MasterAccount$$InjectAdapter extends Binding<MasterAccount>
implements MembersInjector<MasterAccount>, Provider<MasterAccount>
{
	private Binding<BackgroundExecutor> _executor;
	
	public MasterAccount$$InjectAdapter()
	{
		// The false argument marks the binding as not a singleton, so each get call builds a new
		// account.
		super("com.adobe.dpspubs.inspire.model.preflight.MasterAccount", "members/com.adobe.dpspubs.inspire.model.preflight.MasterAccount", false, MasterAccount.class);
	}
	
	@Override
	public void attach(Linker linker)
	{
		_executor = (Binding<BackgroundExecutor>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor", MasterAccount.class, getClass().getClassLoader());
	}
	
	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_executor);
	}
	
	@Override
	public MasterAccount get()
	{
		MasterAccount result = new MasterAccount();
		injectMembers(result);
		return result;
	}
	
	@Override
	public void injectMembers(MasterAccount object)
	{
		object._executor = _executor.get();
	}
}
