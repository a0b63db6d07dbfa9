/*
 * Dagger 1 binding that creates Entitlement through its package-private no-arg constructor. The
 * false argument marks it as not a singleton, and no members are injected, since Entitlement's
 * only injected field is static.
 */
package com.adobe.dpspubs.inspire.entitlement;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class Entitlement$$InjectAdapter extends Binding<Entitlement> implements Provider<Entitlement>
{

    public Entitlement$$InjectAdapter()
    {
        super("com.adobe.dpspubs.inspire.entitlement.Entitlement", "members/com.adobe.dpspubs.inspire.entitlement.Entitlement", false, Entitlement.class);
    }

    @Override
    public Entitlement get()
    {
        Entitlement result = new Entitlement();

        return result;
    }
}
