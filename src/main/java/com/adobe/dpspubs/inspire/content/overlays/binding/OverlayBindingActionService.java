/*
 * Keeps a per-article registry of overlay views and wires bindings between them. Match bindings
 * subscribe the owner to a target's property changes and report whether a value matched. Event
 * bindings subscribe to a target's events and schedule an action task. When a binding names a
 * target that is not registered yet, the owner is parked in a pending map and wired once that
 * target registers. Fragment lifecycle signals turn scheduling on and off and clear all state, and
 * a change of collection focus index resets everything. postConstruct must be called once with a
 * context before any action can be scheduled, because tasks are built with that context.
 */
package com.adobe.dpspubs.inspire.content.overlays.binding;

import android.view.View;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.articlemodel.BaseOverlayAction;
import com.adobe.dpspubs.inspire.articlemodel.BindableOverlay;
import com.adobe.dpspubs.inspire.articlemodel.IOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.MatchOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.OnEventOverlayBinding;
import com.adobe.dpspubs.inspire.articlemodel.Overlay;
import com.adobe.dpspubs.inspire.collectionview.CollectionContext;
import com.adobe.dpspubs.inspire.collectionview.CollectionFragment;
import com.adobe.dpspubs.inspire.collectionview.controller.CollectionScrollPositionManager;
import com.adobe.dpspubs.inspire.content.overlays.IOverlayView;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.Article;
import com.adobe.dpspubs.inspire.model.CollectionScrollPosition;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal.Handler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;

import javax.inject.Inject;

public class OverlayBindingActionService {

	private final OverlayActionTaskScheduler _taskScheduler;
	/**
	 * Filled by the application graph in the constructor and used right after, so the inject call
	 * must come first.
	 */
	@Inject BindingsFactory _bindingsFactory;
	/**
	 * Registered views keyed by overlay id plus article id; this is the only place binding targets
	 * and getOverlayById look views up.
	 */
	private Map<OverlayHashKey, IOverlayView> _overlays = new HashMap<OverlayHashKey, IOverlayView>();
	/**
	 * Key is a target that was not registered when some owner's binding was processed; the set
	 * holds those owners, so parking the same owner twice keeps one entry. Drained in
	 * hookupListeners when the target registers.
	 */
	private Map<OverlayHashKey, Set<IOverlayView>> _pendingHookups = new HashMap<OverlayHashKey, Set<IOverlayView>>();
	/**
	 * Handler lists are kept per target key and dropped in unregisterOverlay and reset; detaching
	 * from the views' signals is done separately through removeListeners.
	 */
	private Map<OverlayHashKey, List<Handler<IBindableOverlayView.Event>>> _eventHandlers = new HashMap<OverlayHashKey, List<Handler<IBindableOverlayView.Event>>>();
	private Map<OverlayHashKey, List<Handler<IBindableOverlayView.PropertyChange>>> _changeHandlers = new HashMap<OverlayHashKey, List<Handler<IBindableOverlayView.PropertyChange>>>();
	private final CollectionFragment _fragment;
	/**
	 * Read and written only while holding the _taskScheduler lock, so a stop cannot slip between
	 * the foreground check and scheduling.
	 */
	private boolean _isFragmentInForeground = true;	
	private CollectionContext _context = null;

	/**
	 * Wraps the string from makeId, so a key built from an Overlay and one built from its id
	 * string are equal. For example, overlay "btn1" in article "a7" gives "btn1@a7" either way.
	 */
	public static class OverlayHashKey {
		
		private final String _key;
		
		public OverlayHashKey(Article article, Overlay overlay) {
			_key = makeId(article, overlay.id);
		}
		
		public OverlayHashKey(Article article, String overlayId) {
			_key = makeId(article, overlayId); 
		}
		
		@Override
		public int hashCode()
		{
			return _key.hashCode();
		}
		
		@Override
		public boolean equals(Object other) {
			return (other instanceof OverlayHashKey) ? _key.equals(((OverlayHashKey) other)._key) : false;
		}

		@Override
		public String toString() {
			return _key;
		}
	}
    
    /**
     * Subscribes to the fragment's stop, destroy and start signals; the handler fields are
     * initialized before this body runs, so the added handlers are non-null.
     */
    public OverlayBindingActionService(Executor executor, CollectionFragment fragment) {
    	MainApplication.getApplication().getApplicationGraph().inject(this);
    	_taskScheduler = _bindingsFactory.getOverlayActionTaskScheduler(executor, 10);
    	_fragment = fragment;
    	
    	_fragment.getStoppedSignal().add(_fragmentStoppedHandler);
    	_fragment.getDestroyedSignal().add(_fragmentDestroyedHandler);
    	_fragment.getStartedSignal().add(_fragmentStartedHandler);
    }
    
    /**
     * Allowed exactly once: a null context or a second call throws IllegalStateException instead
     * of replacing the context and its scroll subscription.
     */
    public void postConstruct(CollectionContext context) {
    	if (context != null && _context == null) {
    		_context = context;
    		_context.getScrollPositionManager().getPositionChangedSignal().add(_collectionScrollPositionChangeHandler);
    	}
    	else {
    		throw new IllegalStateException();
    	}
    }

    /**
     * Views that are not IOverlayView, and keys already present, are ignored. A new view has all
     * its bindings processed (id null), which also releases owners waiting on it, and a bindable
     * view is then handed this service through registerChildrenForBinding.
     */
    public void registerOverlay(Article article, Overlay overlay, View overlayView) {
    	if (overlayView instanceof IOverlayView) {
    		OverlayHashKey key = new OverlayHashKey(article, overlay);
    		if (!_overlays.containsKey(key)) {
    			IOverlayView view = (IOverlayView)overlayView;
	    		DpsLog.d(DpsLogCategory.OVERLAYS, "Registering overlay %s with binding service...", overlay.id);
	    		// The view must be in the map before hookupListeners, because waiting owners
	    		// re-run processBinding and look this overlay up in _overlays as their target.
	    		_overlays.put(key, (IOverlayView)overlayView);
	    		hookupListeners(article, view, null);
	    		
	    		if (view instanceof IBindableOverlayView) {
	    			IBindableOverlayView bindableView = (IBindableOverlayView)view;
	    			bindableView.registerChildrenForBinding(this);
	    		}    			
    		}
    		else {
    			DpsLog.d(DpsLogCategory.OVERLAYS, "Ignoring register to overlay %s since already there?", overlay.id);
    		}    		
    	}
    	else {
    		DpsLog.w(DpsLogCategory.OVERLAYS, "Ignoring register for overlay since not an IOverlayView?!?");
    	}
    }
    
    /**
     * Removing an unknown overlay is harmless: the map returns null, removeListeners skips null,
     * and the handler maps ignore a missing key.
     */
    public void unregisterOverlay(Article article, Overlay overlay) {    	
    	DpsLog.d(DpsLogCategory.OVERLAYS, "Unregistering overlay %s", overlay.id);

    	OverlayHashKey key = new OverlayHashKey(article, overlay);
    	IOverlayView view = _overlays.remove(key);
    	removeListeners(view);

    	_eventHandlers.remove(key);
    	_changeHandlers.remove(key);
    	    	
    	if (view != null) {
	    	if (view instanceof IBindableOverlayView) {
	    		IBindableOverlayView bindableView = (IBindableOverlayView)view;    	
	    		bindableView.unregisterChildrenForBinding(this);    			
	    	}
    	}    	
    }
    
    /**
     * After this every overlay must be registered again for its bindings to work, because the map
     * and all handler bookkeeping are emptied, not only cancelled.
     */
    public void reset() {    	
    	DpsLog.d(DpsLogCategory.OVERLAYS, "Resetting binding service");

    	_taskScheduler.cancelAll();
    	
    	for (IOverlayView view : _overlays.values()) {
    		removeListeners(view);    		    		
    	}    	
    	_overlays.clear();
    	_pendingHookups.clear();
    	_eventHandlers.clear();
    	_changeHandlers.clear();
    }
    
    /**
     * Returns null when no overlay with that id is registered for the article, or when the
     * registered view is not an Android View.
     */
    public synchronized View getOverlayById(Article article, String targetId) {
    	View view = null;

    	OverlayHashKey key = new OverlayHashKey(article, targetId);    	
    	IOverlayView overlayView = _overlays.get(key);
    	if (overlayView instanceof View) {
    		view = (View)overlayView;
    	}

    	return view;
    }
    
    /**
     * Builds the task id with the same makeId format as scheduleAction, so it matches tasks
     * scheduled for the owning overlay.
     */
    public void cancelEventTasksForOverlay(Article article, OnEventOverlayBinding.Type event, String id) {
    	_taskScheduler.cancelTasksByIdAndEventType(OverlayBindingActionService.makeId(article, id), event);
    }

    /**
     * When the fragment is in the background the action is dropped, not queued. Any earlier task
     * under the same id is cancelled before scheduling, so at most one pending action per owning
     * overlay remains; a null task from createTaskForAction changes nothing.
     */
    private void scheduleAction(BaseOverlayAction action, IOverlayView sender, Article article, Overlay overlay, OnEventOverlayBinding.Type event) {
    	
    	synchronized (_taskScheduler) {
    		
    		if (!_isFragmentInForeground) {
    			DpsLog.d(DpsLogCategory.OVERLAYS, "Failed to schedule overlay binding action; fragment is in the background");
    		}
    		else {
		    	String id = overlay.id;
		    	
		    	Runnable task = OverlayActionTasks.createTaskForAction(_context, action, sender, id, event);
		    	if (task != null) {
			    	String taskId = OverlayBindingActionService.makeId(article, id);
			    	
			    	_taskScheduler.cancelTasksById(taskId);
			    	_taskScheduler.schedule(task, taskId, event);
		    	}
	    	}
    	}
    }
    
    /**
     * Format is overlay id, "@", article id; for example "video2" in article "issue5" gives
     * "video2@issue5".
     */
    static String makeId(Article article, String id) {
    	return id + "@" + article.getId();
    }
    
    /**
     * The instanceof check also skips null, which unregisterOverlay passes for an overlay it never
     * registered.
     */
    private void removeListeners(IOverlayView overlayView) {
    	if (overlayView instanceof IBindableOverlayView) {
    		IBindableOverlayView view = (IBindableOverlayView)overlayView;
    		
    		view.getEventSignal().removeAll();
    		view.getPropertyChangeSignal().removeAll();
    	}
    }
    
    private void registerEventHandler(Article article, String targetId, Handler<IBindableOverlayView.Event> handler) {
    	
    	OverlayHashKey key = new OverlayHashKey(article, targetId);
    	
    	List<Handler<IBindableOverlayView.Event>> handlers = _eventHandlers.get(key);
    	if (handlers == null) {
    		handlers = new ArrayList<Handler<IBindableOverlayView.Event>>();    		
    		_eventHandlers.put(key, handlers);
    	}
    	
    	handlers.add(handler);
    }
    
    private void registerChangeHandler(Article article, Overlay overlay, Handler<IBindableOverlayView.PropertyChange> handler) {
    	
    	OverlayHashKey key = new OverlayHashKey(article, overlay);
    	    	
    	List<Handler<IBindableOverlayView.PropertyChange>> handlers = _changeHandlers.get(key);
    	if (handlers == null) {
    		handlers = new ArrayList<Handler<IBindableOverlayView.PropertyChange>>();
        	_changeHandlers.put(key, handlers);    		
    	}
    	
    	handlers.add(handler);
    }
    
    /**
     * Keyed by the missing target's id in this article, for example "A@art" for target "A".
     */
    private void addPendingHookup(Article article, String targetId, IOverlayView overlayView) {
    	OverlayHashKey key = new OverlayHashKey(article, targetId);
    	
    	Set<IOverlayView> pendingList = _pendingHookups.get(key);
		if (pendingList == null) {
			pendingList = new HashSet<IOverlayView>();
			_pendingHookups.put(key, pendingList);
		}
		pendingList.add(overlayView);    	
    }
    
    /**
     * With id null every binding of the view is processed; with an id only bindings whose target
     * equals it are re-run. For example, B binds to "A" and registers first, so B is parked under
     * "A@art". When A registers, this finds that set and calls hookupListeners(art, B, "A"), which
     * now finds A in the map.
     */
    private void hookupListeners(Article article, IOverlayView overlayView, String id) {
    	Overlay overlay = overlayView.getData();
    	String idForData = overlay.id;
    	
    	if (overlay instanceof BindableOverlay) {
    		BindableOverlay bindData = (BindableOverlay)overlay;
    		if (bindData.bindings != null) {
    			for (IOverlayBinding binding : bindData.bindings) {    				
    				processBinding(article, binding, overlayView, id);
    			}
    		}    		
    	}
    	
		// Runs after the view's own bindings so each waiting owner is handled once and its pending
		// entry does not linger.
		Set<IOverlayView> pendingHookups = _pendingHookups.remove(new OverlayHashKey(article, idForData));
		if (pendingHookups != null) {
			// Hook up overlays that were waiting for this overlay as their binding target.
			for (IOverlayView pending : pendingHookups) {
				hookupListeners(article, pending, idForData);
			}			
		}    	    	
    }
    
    /**
     * A binding with a null target uses its own owner as target; on a re-run (id non-null)
     * id.equals(null) is false, so self-targeted bindings are wired only on the first pass.
     * Targets and owners that are not both bindable get no match handler.
     */
    private void processBinding(final Article article, IOverlayBinding binding, final IOverlayView overlayView, String id) {
			
		if (binding instanceof MatchOverlayBinding) {
			final MatchOverlayBinding matchBinding = (MatchOverlayBinding)binding;
			if ((id == null || id.equals(matchBinding.target))) {
		    	IOverlayView target = null;    	
		    	if (matchBinding.target != null) {
		    		target = _overlays.get(new OverlayHashKey(article, matchBinding.target));
		    	}
		    	else {
		    		target = overlayView;
		    	}
		    	
		    	if (target != null) {			    		
		    		if (target instanceof IBindableOverlayView && overlayView instanceof IBindableOverlayView) {
			    		final IBindableOverlayView targetView = (IBindableOverlayView)target;
			    		final IBindableOverlayView hookupView = (IBindableOverlayView)overlayView; 
			    		
			    		Handler<IBindableOverlayView.PropertyChange> handler = new Handler<IBindableOverlayView.PropertyChange>() {
							@Override
							public void onDispatch(IBindableOverlayView.PropertyChange data) {
								// Only changes to the bound attribute count; the owner gets true
								// when the value equals valueToMatch. For example, with "on"
								// expected, a change to "off" calls handleMatch(binding, false).
								if (matchBinding.attributeToMatch.equals(data.name)) {
									if (matchBinding.valueToMatch != null) {
										hookupView.handleMatch(matchBinding, matchBinding.valueToMatch.equals(data.value));
									}
									else {
										DpsLog.e(DpsLogCategory.OVERLAYS, "Null match binding value to match");
									}
								}
							}   					
			    		};

			    		// Stored under the target's key, so unregistering the target drops this
			    		// handler list.
			    		Overlay overlay = target.getData(); 			    		
			    		registerChangeHandler(article, overlay, handler);
			    		
			    		targetView.getPropertyChangeSignal().add(handler);
		    		}
		    	}
		    	else {
		    		// The target name is non-null here, since a null target falls back to the
		    		// owner, which is never null.
		    		addPendingHookup(article, matchBinding.target, overlayView);
		    	}    					
			}
		}
		else if (binding instanceof OnEventOverlayBinding) {
			final OnEventOverlayBinding eventBinding = (OnEventOverlayBinding)binding;
			if (id == null || id.equals(eventBinding.target)) {
				
				IOverlayView target = null;    	
		    	if (eventBinding.target != null) {
		    		target = _overlays.get(new OverlayHashKey(article, eventBinding.target));
		    	}
		    	else {
		    		// Use the overlay to which the action binding (or child of it) belongs as the target
		    		target = overlayView;
		    	}
		    	
		    	if (target != null) {
		    		addEventHandler(article, target, overlayView, eventBinding);
		    	}
		    	else {		    
			    	// No target yet, add a pending hook for later			    	
			    	addPendingHookup(article, eventBinding.target, overlayView);	
		    	}
			}		
		}    	
    }
    
    /**
     * Targets that are not bindable get no handler. The handler fires only for the binding's event
     * type and schedules the action with the binding owner as sender, while the handler is filed
     * under the target's id.
     */
    private void addEventHandler(final Article article, IOverlayView target, final IOverlayView bindingOwner, final OnEventOverlayBinding eventBinding) {
    	
    	if (target instanceof IBindableOverlayView) {    		
    		IBindableOverlayView bindableView = (IBindableOverlayView)target;   		
    		
    		Handler<IBindableOverlayView.Event> eventHandler = new Handler<IBindableOverlayView.Event>() {
				@Override
				public void onDispatch(IBindableOverlayView.Event data) {
					// The owner's data is read at dispatch time, so the task id uses the owner's
					// id, not the target's.
					Overlay overlay = bindingOwner.getData();
					if (eventBinding.type == data.type) {
						scheduleAction(eventBinding.action, bindingOwner, article, overlay, data.type);
					}
				}						
    		};
    		
    		bindableView.getEventSignal().add(eventHandler);
    		
    		registerEventHandler(article, target.getData().id, eventHandler);    	
    	}
    }  

    /**
     * Configuration changes such as rotation are skipped, so tasks keep running across a recreate;
     * a real stop blocks new tasks and cancels queued ones.
     */
    private final Handler<Void> _fragmentStoppedHandler = new Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			if (!_fragment.getActivity().isChangingConfigurations()) {
				synchronized (_taskScheduler) {
					_isFragmentInForeground = false;
					_taskScheduler.cancelAll();
				}
			}
		}    	
    };

    private final Handler<Void> _fragmentDestroyedHandler = new Handler<Void>() {

		@Override
		public void onDispatch(Void data) {
			// Only a real destroy clears state; a destroy during a configuration change keeps
			// registrations for the recreated fragment.
			if (!_fragment.getActivity().isChangingConfigurations()) {
				reset();
			}
		}    	
    };
    
    private final Handler<Void> _fragmentStartedHandler = new Handler<Void>() {
    	
		@Override
		public void onDispatch(Void data) {
    		
			// Reopens scheduling after a real stop; the flag starts true, so the first start
			// changes nothing.
			if (!_fragment.getActivity().isChangingConfigurations()) {
				synchronized (_taskScheduler) {
					_isFragmentInForeground = true;
				}				
			}
		}    	
    };
    
	/**
	 * Resets only when the focus index changes; for example, moving from 3 to 4 resets, while
	 * scrolling within index 3 or a change with a null old or new position does nothing.
	 */
	private final Handler<PropertyChange<CollectionScrollPositionManager>> _collectionScrollPositionChangeHandler = new Handler<PropertyChange<CollectionScrollPositionManager>>() {

		@Override
		public void onDispatch(PropertyChange<CollectionScrollPositionManager> data) {
			
			if ("scrollPosition".equals(data.getPropertyName())) {
				CollectionScrollPosition oldPosition = (CollectionScrollPosition)data.getOldValue();
				CollectionScrollPosition newPosition = (CollectionScrollPosition)data.getNewValue();
				
				if (oldPosition != null && newPosition != null) {
					if (oldPosition.getFocusIndex() != newPosition.getFocusIndex()) {
						reset();
					}
				}
			}
		}    	
    }; 
}
