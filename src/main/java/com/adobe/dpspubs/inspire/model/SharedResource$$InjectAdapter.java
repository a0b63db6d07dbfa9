package com.adobe.dpspubs.inspire.model;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@code @Inject}-annotated fields and constructors.
 *
 * @generated
 */
public final class SharedResource$$InjectAdapter extends Binding<SharedResource>
		implements MembersInjector<SharedResource>, Provider<SharedResource> {
	private Binding<Entity> supertype;

	public SharedResource$$InjectAdapter() {
		super("com.adobe.dpspubs.inspire.model.SharedResource", "members/com.adobe.dpspubs.inspire.model.SharedResource", false, SharedResource.class);
	}

	/**
	 * Used internally to link bindings/providers together at run time
	 * according to their dependency graph.
	 */
	@SuppressWarnings("unchecked")
	public void attach(Linker linker) {
		supertype = (Binding<Entity>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.Entity", SharedResource.class, getClass().getClassLoader(), false, true);
	}

	/**
	 * Returns the binding for the injectable dependencies of {@code type}.
	 */
	public void getDependencies(
			Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
		injectMembersBindings.add(supertype);
	}

	/**
	 * Returns an instance of {@code type}.
	 */
	public SharedResource get() {
		SharedResource result = new SharedResource();
		injectMembers(result);
		return result;
	}

	/**
	 * Injects any {@code @Inject} annotated fields in the given instance,
	 * corresponding to the {@code @Inject} annotated methods in the supertype.
	 */
	public void injectMembers(SharedResource object) {
		supertype.injectMembers(object);
	}
}
