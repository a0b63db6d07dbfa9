/*
 * Lets Dagger create a Collection and inject its six service fields. attach resolves one binding
 * per field plus the ContentElement members binding. getDependencies reports all of them as
 * field-injection dependencies. get builds an instance with the no-argument constructor before
 * calling injectMembers. attach must run before get or injectMembers, because every binding field
 * starts null.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.entitlement.EntitlementService;
import com.adobe.dpspubs.inspire.model.factory.EntityFactory;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DeviceUtils;
import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;
import com.adobe.dpspubs.inspire.utils.FileUtils;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Collection$$InjectAdapter extends Binding<Collection>
	implements MembersInjector<Collection>, Provider<Collection> {
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<EntityFactory> _entityFactory;
  private Binding<FileUtils> _fileUtils;
  private Binding<DeviceUtils> _deviceUtils;
  private Binding<SignalFactory> _signalFactory;
  private Binding<EntitlementService> _entitlementService;
  private Binding<ContentElement> supertype;

  public Collection$$InjectAdapter() {
    // The plain key lets Collection itself be provided, and the members/ key lets an existing
    // instance be injected. The false flag marks the binding as not a singleton, so each get
    // returns a new Collection.
    super("com.adobe.dpspubs.inspire.model.Collection", "members/com.adobe.dpspubs.inspire.model.Collection", false, Collection.class);
  }

  @Override
  public void attach(Linker linker) {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", Collection.class, getClass().getClassLoader());
    _entityFactory = (Binding<EntityFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.model.factory.EntityFactory", Collection.class, getClass().getClassLoader());
    _fileUtils = (Binding<FileUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.FileUtils", Collection.class, getClass().getClassLoader());
    _deviceUtils = (Binding<DeviceUtils>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.DeviceUtils", Collection.class, getClass().getClassLoader());
    _signalFactory = (Binding<SignalFactory>) linker.requestBinding("com.adobe.dpspubs.inspire.signal.SignalFactory", Collection.class, getClass().getClassLoader());
    _entitlementService = (Binding<EntitlementService>) linker.requestBinding("com.adobe.dpspubs.inspire.entitlement.EntitlementService", Collection.class, getClass().getClassLoader());
    // The members/ key asks for ContentElement's field injection only, so the fields Collection
    // inherits get filled without constructing a ContentElement.
    supertype = (Binding<ContentElement>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.ContentElement", Collection.class, getClass().getClassLoader(), false, true);
  }

  @Override
  public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings) {
    // Every dependency goes into the members set, since Collection is built with a no-argument
    // constructor and needs nothing passed in.
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(_entityFactory);
    injectMembersBindings.add(_fileUtils);
    injectMembersBindings.add(_deviceUtils);
    injectMembersBindings.add(_signalFactory);
    injectMembersBindings.add(_entitlementService);
    injectMembersBindings.add(supertype);
  }

  @Override
  public Collection get() {
    Collection result = new Collection();
    injectMembers(result);
    return result;
  }

  @Override
  public void injectMembers(Collection object) {
    object._entityParser = _entityParser.get();
    object._entityFactory = _entityFactory.get();
    object._fileUtils = _fileUtils.get();
    object._deviceUtils = _deviceUtils.get();
    object._signalFactory = _signalFactory.get();
    object._entitlementService = _entitlementService.get();
    // Runs after the six assignments, handing the same object to the ContentElement binding so its
    // inherited injected fields are set as well.
    supertype.injectMembers(object);
  }

}
