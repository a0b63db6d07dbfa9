/*
 * Dagger 1 binding that creates DirectEntitlementParser instances and injects their members.
 * attach requests the members binding of BaseXmlParser, and getDependencies reports it. get builds
 * a parser with the no-arg constructor and then runs injectMembers. injectMembers hands all the
 * work to that supertype binding, because the parser class declares no injected fields of its own.
 */
package com.adobe.dpspubs.inspire.entitlement;

import com.adobe.dpspubs.inspire.utils.BaseXmlParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DirectEntitlementParser$$InjectAdapter extends Binding<DirectEntitlementParser> implements MembersInjector<DirectEntitlementParser>,
        Provider<DirectEntitlementParser>
{
    private Binding<BaseXmlParser> supertype;

    public DirectEntitlementParser$$InjectAdapter()
    {
        // The true argument marks the binding as a singleton, matching the @Singleton annotation
        // on the parser.
        super("com.adobe.dpspubs.inspire.entitlement.DirectEntitlementParser", "members/com.adobe.dpspubs.inspire.entitlement.DirectEntitlementParser", true,
                DirectEntitlementParser.class);
    }

    @Override
    public void attach(Linker linker)
    {
        supertype = (Binding<BaseXmlParser>) linker.requestBinding("members/com.adobe.dpspubs.inspire.utils.BaseXmlParser", DirectEntitlementParser.class,
                getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(supertype);
    }

    @Override
    public DirectEntitlementParser get()
    {
        DirectEntitlementParser result = new DirectEntitlementParser();
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(DirectEntitlementParser object)
    {
        supertype.injectMembers(object);
    }
}
