/*
 * Fills the injected field of FilteredCollection for Dagger. attach looks up the DatabaseUtils
 * binding and the members binding of the Collection superclass. getDependencies reports both as
 * members-injection dependencies. injectMembers sets _databaseUtils and then lets the superclass
 * binding fill the inherited fields.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.utils.DatabaseUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

/**
 * Dagger members injector for the @Inject fields of FilteredCollection.
 */
public final class FilteredCollection$$InjectAdapter extends Binding<FilteredCollection> implements MembersInjector<FilteredCollection>
{
	private Binding<DatabaseUtils> _databaseUtils;
	private Binding<Collection> supertype;

	public FilteredCollection$$InjectAdapter()
	{
		super(null, "members/com.adobe.dpspubs.inspire.model.FilteredCollection", false, FilteredCollection.class);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void attach(Linker linker)
	{
		// Both bindings stay null until attach runs, so the linker must attach this adapter before
		// injectMembers is called.
		_databaseUtils = (Binding<DatabaseUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DatabaseUtils",
				FilteredCollection.class, getClass().getClassLoader());
		supertype = (Binding<Collection>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.Collection",
				FilteredCollection.class, getClass().getClassLoader(), false, true);
	}

	@Override
	public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
	{
		injectMembersBindings.add(_databaseUtils);
		injectMembersBindings.add(supertype);
	}

	@Override
	public void injectMembers(FilteredCollection object)
	{
		// This class's field is set first, then the superclass's fields, on every call.
		object._databaseUtils = _databaseUtils.get();
		supertype.injectMembers(object);
	}

}
