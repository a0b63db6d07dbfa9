package com.adobe.dpspubs.inspire.model.joins;

import dagger.internal.Binding;

import javax.inject.Provider;

/**
 * A binding for com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate.  This binding instantiates instances of com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate.
 */
public final class LayoutCardTemplate$$InjectAdapter extends Binding<LayoutCardTemplate>
    implements Provider<LayoutCardTemplate> {

  public LayoutCardTemplate$$InjectAdapter() {
    super("com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate", "members/com.adobe.dpspubs.inspire.model.joins.LayoutCardTemplate", false, LayoutCardTemplate.class);
  }

  /**
   * Returns a new instance of {@code LayoutCardTemplate}.
   */
  @Override public LayoutCardTemplate get() {
    // Uses the ORM constructor, so instances from this provider start marked as persisted and have
    // null references.
    LayoutCardTemplate result = new LayoutCardTemplate();
    return result;
  }
}
