/*
 * Dagger binding for Article that can both create new instances and fill the injectable members of
 * existing ones. attach must run first: it resolves the EntityDeliveryServiceParser binding and
 * the members-only binding of DynamicContent, and until then both fields are null. get builds an
 * Article with its package-private no-arg constructor and then runs injectMembers. injectMembers
 * sets Article's own parser field and hands the rest to the DynamicContent members binding, so the
 * superclass's injected fields are filled as well.
 */
package com.adobe.dpspubs.inspire.model;

import com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser;

import dagger.MembersInjector;
import dagger.internal.Binding;
import dagger.internal.Linker;

import java.util.Set;

import javax.inject.Provider;

public final class Article$$InjectAdapter extends Binding<Article> implements MembersInjector<Article>, Provider<Article>
{
  private Binding<EntityDeliveryServiceParser> _entityParser;
  private Binding<DynamicContent> dynamicContentBinding;

  public Article$$InjectAdapter()
  {
    // The false argument marks the binding as non-singleton, so each get call returns a fresh
    // Article.
    super("com.adobe.dpspubs.inspire.model.Article", "members/com.adobe.dpspubs.inspire.model.Article", false, Article.class);
  }
  
  @SuppressWarnings("unchecked")
  @Override public void attach(Linker linker)
  {
    _entityParser = (Binding<EntityDeliveryServiceParser>) linker.requestBinding("com.adobe.dpspubs.inspire.utils.EntityDeliveryServiceParser", Article.class, getClass().getClassLoader());
    // The "members/" key asks for a members injector rather than a provider, so this binding only
    // fills DynamicContent's injected fields and never constructs one.
    dynamicContentBinding = (Binding<DynamicContent>) linker.requestBinding("members/com.adobe.dpspubs.inspire.model.DynamicContent", Article.class, getClass().getClassLoader(), false, true);
  }

  @Override public void getDependencies(Set<Binding<?>> getBindings, Set<Binding<?>> injectMembersBindings)
  {
    injectMembersBindings.add(_entityParser);
    injectMembersBindings.add(dynamicContentBinding);
  }

  @Override public Article get()
  {
    Article result = new Article();
    injectMembers(result);
    return result;
  }

  @Override public void injectMembers(Article object)
  {
    object._entityParser = _entityParser.get();
    dynamicContentBinding.injectMembers(object);
  }

}
