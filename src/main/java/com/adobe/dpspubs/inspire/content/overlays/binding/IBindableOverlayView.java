package com.adobe.dpspubs.inspire.content.overlays.binding;

import com.adobe.dpspubs.inspire.articlemodel.MatchOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;
import com.adobe.dpspubs.inspire.signal.Signal;

/**
 * A view that emits property changes and events through signals and takes part in overlay
 * bindings, for itself and its children.
 */
public interface IBindableOverlayView extends IOverlayView {
  /**
   * A PropertyChange is a signal that changes a property name/value.
   */
  final class PropertyChange {
    /** Name of the property to change. */
    public String name;
    /** Value of the property to change. */
    public String value;
    /** The view that is signalling this property change.*/
    public IBindableOverlayView view;
  }

  /**
   * An Event is a signal that an event occurred.
   */
  final class Event {
    /** The type of event that occurred. */
    public OnEventOverlayBinding.Type type;
    /** The view that is signalling this event.*/
    public IBindableOverlayView view;
  }

  /**
   * Signal change events.
   *
   * @return PropertyChange signal.
   */
  Signal<PropertyChange> getPropertyChangeSignal();


  /**
   * Signal events.
   *
   * @return Event signal.
   */
  Signal<Event> getEventSignal();

  /**
   * Register this view and its child views for binding.
   *
   * @param actionService Service that executes binding actions.
   */
  void registerChildrenForBinding(OverlayBindingActionService actionService);

  /**
   * Undo any previous registrations.
   *
   * @param actionService Service that executes binding actions.
   */
  void unregisterChildrenForBinding(OverlayBindingActionService actionService);

  /**
   * Handle a match binding.
   *
   * @param binding      The binding we're processing.
   * @param isMatch      Whether the bound value matches the binding's value to match.
   */
  void handleMatch(MatchOverlayBinding binding, boolean isMatch);
}
