/*
 * Lets Dagger build and member-inject DynamicBanner. attach requests the
 * EntityDeliveryServiceParser binding and the members binding of DynamicContent, and
 * getDependencies reports both. get creates a banner with the package-private constructor and then
 * fills its members. injectMembers sets the parser field and then passes the object to the
 * DynamicContent members binding, so inherited injected fields are filled too. attach must run
 * before get or injectMembers.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class DynamicBanner$$InjectAdapter extends Binding<DynamicBanner>
        implements
                MembersInjector<DynamicBanner>,
                Provider<DynamicBanner>
{

    private Binding<EntityDeliveryServiceParser> _entityParser;

    private Binding<com.adobe.dpspubs.inspire.model.DynamicContent> supertype;

    public DynamicBanner$$InjectAdapter()
    {
        super("com.adobe.dpspubs.inspire.model.DynamicBanner",
                "members/com.adobe.dpspubs.inspire.model.DynamicBanner", false,
                com.adobe.dpspubs.inspire.model.DynamicBanner.class);
    }

    @Override
    public void attach(Linker linker)
    {
        _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding(
                "com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser",
                com.adobe.dpspubs.inspire.model.DynamicBanner.class, getClass().getClassLoader());

        // The members/ key asks only for the member injector of DynamicContent, not for a provider
        // that builds one.
        supertype = (Binding<com.adobe.dpspubs.inspire.model.DynamicContent>) linker
                .requestBinding(
                        "members/com.adobe.dpspubs.inspire.model.DynamicContent",
                        com.adobe.dpspubs.inspire.model.DynamicBanner.class,
                        getClass().getClassLoader(), false, true);
    }

    @Override
    public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
    {
        injectMembersBindings.add(_entityParser);
        injectMembersBindings.add(supertype);
    }

    @Override
    public com.adobe.dpspubs.inspire.model.DynamicBanner get()
    {
        com.adobe.dpspubs.inspire.model.DynamicBanner result =
                new com.adobe.dpspubs.inspire.model.DynamicBanner();
        // No constructor injection is used; every dependency arrives through field injection right
        // after construction.
        injectMembers(result);
        return result;
    }

    @Override
    public void injectMembers(com.adobe.dpspubs.inspire.model.DynamicBanner object)
    {
        object._entityParser = _entityParser.get();
        // Subclass fields are set first, and then the supertype binding fills the fields declared
        // in DynamicContent.
        supertype.injectMembers(object);
    }

}
