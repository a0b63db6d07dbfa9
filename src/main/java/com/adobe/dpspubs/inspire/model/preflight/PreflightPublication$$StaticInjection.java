/*
 * Fills PreflightPublication's static _signalFactory from its Dagger binding; this must run before
 * any publication is built or deserialized, because init calls createSignal on it.
 */
package com.adobe.dpspubs.inspire.model.preflight;

import com.adobe.dpspubs.inspire.signal.SignalFactory;

import dagger.internal.Binding;
import dagger.internal.Linker;
import dagger.internal.StaticInjection;

public final class PreflightPublication$$StaticInjection extends StaticInjection
{
	private Binding<SignalFactory> _signalFactory;
	
	@Override
	public void attach(Linker linker)
	{
		_signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", PreflightPublication.class, getClass().getClassLoader());
	}
	
	@Override
	public void inject()
	{
		PreflightPublication._signalFactory = _signalFactory.get();
	}
}
