package com.adobe.dpspubs.inspire.persistence;

import android.content.Context;

import com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

/**
 * A binding for {@link ApplicationOpenHelper}'s constructor.
 */
public final class ApplicationOpenHelper$$InjectAdapter
    extends Binding<ApplicationOpenHelper>
    implements MembersInjector<ApplicationOpenHelper>, Provider<ApplicationOpenHelper> {
  private Binding<Context> parameter_context;
  private Binding<UpgradeHelper> field__upgradeHelper;
  private Binding<OrmLiteSqliteOpenHelper> supertype;

  public ApplicationOpenHelper$$InjectAdapter() {
    // The arguments are the provide key, the members-injection key, the singleton flag matching
    // @Singleton, and the class that requires the binding.
    super("com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper", "members/com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper", true, ApplicationOpenHelper.class);
  }

  /**
   * Links this binding with other bindings that it needs. This binding
   * requires three other bindings as parameters and assigns the parameter bindings to fields.
   */
  @Override public void attach(Linker linker) {
    parameter_context = (Binding<Context>) linker.requestBinding("android.content.Context", ApplicationOpenHelper.class, getClass().getClassLoader());
    field__upgradeHelper = (Binding<UpgradeHelper>) linker.requestBinding("com.adobe.dpspubs.inspire.persistence.UpgradeHelper", ApplicationOpenHelper.class, getClass().getClassLoader());
    // The "members/" key asks for injection of the superclass's members. false allows that class
    // to have no @Inject members, and true marks it as a library type.
    supertype = (Binding<OrmLiteSqliteOpenHelper>) linker.requestBinding("members/com.j256.ormlite.android.apptools.OrmLiteSqliteOpenHelper", ApplicationOpenHelper.class, getClass().getClassLoader(), false, true);
  }

  /**
   * Adds the dependencies of this binding to {@code getBindings} and
   * {@code injectMembersBindings}. The dependencies of a binding are the set of other bindings
   * that it calls when performing its work.
   */
  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // The context is needed to call the constructor, so it goes in getBindings. The other two are
    // used only by injectMembers.
    getBindings.add(parameter_context);
    injectMembersBindings.add(field__upgradeHelper);
    injectMembersBindings.add(supertype);
  }

  /**
   * Returns a fully injected instance of ApplicationOpenHelper.
   *
   * @see com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper
   */
  @Override public ApplicationOpenHelper get() {
    // The constructor and its single-instance check run here. _upgradeHelper stays null until the
    // next line.
    ApplicationOpenHelper result = new ApplicationOpenHelper(parameter_context.get());
    injectMembers(result);
    return result;
  }

  /**
   * Injects any {@code @Inject} annotated fields and methods in the provided
   * instance, {@code com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper} .
   *
   * @see com.adobe.dpspubs.inspire.persistence.ApplicationOpenHelper
   */
  @Override public void injectMembers(ApplicationOpenHelper object) {
    object._upgradeHelper = field__upgradeHelper.get();
    // The subclass field is filled before the superclass members.
    supertype.injectMembers(object);
  }

}
