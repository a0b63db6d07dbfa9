/*
 * Supplies DistilledCardTemplate instances to Dagger by calling the no-argument constructor
 * directly and injecting nothing else. That constructor reads the class's static SignalFactory, so
 * the static injection must run before get.
 */
package com.adobe.dpspubs.inspire.model;

import dagger.internal.Binding;

import javax.inject.Provider;

public final class DistilledCardTemplate$$InjectAdapter extends Binding<DistilledCardTemplate>
        implements
                Provider<DistilledCardTemplate>
{


    public DistilledCardTemplate$$InjectAdapter()
    {
        // The false argument marks this binding as not a singleton, so each get call builds a new
        // template.
        super("com.adobe.dpspubs.inspire.model.DistilledCardTemplate",
                "members/com.adobe.dpspubs.inspire.model.DistilledCardTemplate",
                false, com.adobe.dpspubs.inspire.model.DistilledCardTemplate.class);
    }

    @Override
    public com.adobe.dpspubs.inspire.model.DistilledCardTemplate get()
    {
        com.adobe.dpspubs.inspire.model.DistilledCardTemplate result =
                new com.adobe.dpspubs.inspire.model.DistilledCardTemplate();
        return result;
    }

}
