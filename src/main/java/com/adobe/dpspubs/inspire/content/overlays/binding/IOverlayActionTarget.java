package com.adobe.dpspubs.inspire.content.overlays.binding;

import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OverlayAction;

/**
 * Objects that support overlay action bindings implement this interface. They are the target of an
 * action implementation.
 */
public interface IOverlayActionTarget {

  /**
   * Callback through which a target reports how the execution of an action ended.
   */
  interface ExecutionDelegate {

    /**
     * Called when the action has finished.
     */
    void done();

    /**
     * Called when the action can't be completed.
     */
    void cancel();
  }

  /**
   * Execute an action on this target, or notify the delegate via cancel() if the action can't be completed.
   */
  void executeAction(OverlayAction action, ExecutionDelegate delegate, OnEventOverlayBinding.Type eventType);
}
