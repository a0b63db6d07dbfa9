package com.adobe.dpspubs.inspire.auth;

import android.content.Intent;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.collectionview.CollectionActivity;
import com.adobe.dpspubs.inspire.collectionview.controller.LoadAt;
import com.adobe.dpspubs.inspire.collectionview.pinning.PinManager;
import com.adobe.dpspubs.inspire.configuration.SettingsService;
import com.adobe.dpspubs.inspire.debug.log.DpsLog;
import com.adobe.dpspubs.inspire.debug.log.DpsLogCategory;
import com.adobe.dpspubs.inspire.model.FilteredCollection;
import com.adobe.dpspubs.inspire.model.Publication;
import com.adobe.dpspubs.inspire.model.joins.CollectionElement;
import com.adobe.dpspubs.inspire.model.joins.UnversionedReference;
import com.adobe.dpspubs.inspire.operation.Operation;
import com.adobe.dpspubs.inspire.operation.OperationFactory;
import com.adobe.dpspubs.inspire.operation.OperationOwner;
import com.adobe.dpspubs.inspire.operation.OperationOwnerDelegate;
import com.adobe.dpspubs.inspire.operation.SignInOperation;
import com.adobe.dpspubs.inspire.operation.SignOutOperation;
import com.adobe.dpspubs.inspire.signal.PropertyChange;
import com.adobe.dpspubs.inspire.signal.Signal;
import com.adobe.dpspubs.inspire.signal.SignalFactory;
import com.adobe.dpspubs.inspire.utils.DatabaseUtils;
import com.adobe.dpspubs.inspire.utils.ModificationKey;
import com.adobe.dpspubs.inspire.utils.concurrent.BackgroundExecutor;

import java.util.List;

import javax.inject.Inject;
import javax.inject.Singleton;

/**
* This model is the central coordinator for all authentication 
* operations in the system.  This model starts
* {@link com.adobe.dpspubs.inspire.operation.SignInOperation} and
* {@link com.adobe.dpspubs.inspire.operation.SignOutOperation} 
* objects, as well as receiving the callbacks that they give
* when done.  It will also provide the current state of the authentication
* services it is dealing with (specifically LoggedIn/LoggedOut).
*/
@Singleton
public class AuthenticationModel implements OperationOwner {

	@Inject OperationFactory _operationFactory;
	@Inject BackgroundExecutor _executor;
	@Inject PinManager _pinManager;
	@Inject DatabaseUtils _databaseUtils;
	@Inject SettingsService _settingsService;
	
	// Requisite delegate to take care of operations
	private final OperationOwnerDelegate _operationOwnerDelegate = new OperationOwnerDelegate(null) {
		@Override
		protected void onStateChangingOperationChange(Operation oldOperation,
								              Operation newOperation) {
			// The old and new operation are wrapped in a one-element list on the model's changed
			// signal; the handler matches on this exact property name.
			_changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
			                                                  "currentStateChangingOperation",
			                                                  oldOperation,
			                                                  newOperation));
		}
	};
	
	// Handlers
    private final Signal.Handler<PropertyChange<AuthenticationProvider>> _authenticationChangedHandler = 
    						new Signal.Handler<PropertyChange<AuthenticationProvider>>() {
		@Override
		public void onDispatch(PropertyChange<AuthenticationProvider> data) {
			// If authentication state changes, 
			if (data.getPropertyName().equals("isAuthenticated"))
			{
				// If not preview app, then mark non-entitled content for refresh
				if (!_settingsService.isPreview()) {
					// The new value is unboxed as Boolean, so a provider that dispatches
					// isAuthenticated must supply a non-null Boolean.
					if ((Boolean)data.getNewValue()) {
						markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate();
					}
					else {
						// Signing out forces updates, while signing in only asks for a try, so
						// content that becomes hidden after logout is always refreshed.
						markRestrictedContentToForceAutoUpdate();
					}
				}
				// Re-dispatch
				_changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
						"isSignedIn",
						data.getOldValue(),
						data.getNewValue()));
				
				// If authentication state goes to false (user is logging out), unpin any non-entitled
				// content, then refresh whatever's currently being displayed
				if (!(Boolean)data.getNewValue()) {
					// Unpin non-entitled collections
					_pinManager.unpinNonEntitledCollections();
					
					// Rebuild top-level content to indicate logged out state
					CollectionElement topLevelElement = MainApplication.getPublication().getCurrent().getTopLevelContent();
					// This assumes a current publication with top-level content; a null value here
					// would throw inside the signal dispatch.
					LoadAt loadAt = new LoadAt(LoadAt.Type.LOAD_VIA_TOP_LEVEL_CONTENT, topLevelElement.getId());
					Intent intent = new Intent(MainApplication.getAppContext(), CollectionActivity.class);
					intent.putExtra("load_at", loadAt );
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
					MainApplication.getAppContext().startActivity(intent);
				}
			}
			// Re-dispatch changes to whether the underlying system enforces authentication
			else if (data.getPropertyName().equals("isAuthenticationEnabled")){
				// The provider's property is renamed to hasAuthentication, which is the name that
				// listeners of this model match on.
				_changedSignal.dispatch(PropertyChange.createList(AuthenticationModel.this,
						"hasAuthentication",
						data.getOldValue(),
						data.getNewValue()));
			}
		}
	};
	
	// Dispatches property changes of this model
	private final SignalFactory.SignalImpl<List<PropertyChange<AuthenticationModel>>> _changedSignal;
	
	// Reference to authentication provider; this model will use this reference to perform
	// actual authentication.
	private final AuthenticationProvider _authenticationProvider;
	
	/**
	 * Construct an AuthenticationModel and observe the
	 * authentication provider for changes.
	 */
	@Inject
	public AuthenticationModel(SignalFactory signalFactory,
                               AuthenticationProvider authenticationProvider) {
        // The signal is created before the provider handler is added, because the handler
        // dispatches on it as soon as the provider signals.
        _changedSignal = signalFactory.createSignal();
        _authenticationProvider = authenticationProvider;
        // The handler is attached in the constructor, before the field injection; a provider
        // dispatching at this point would reach a null _settingsService.
        _authenticationProvider.getChangedSignal().add(_authenticationChangedHandler);
	}
	
	/**
	 * Given some currently executing operation.
	 * @see OperationOwnerDelegate#getCurrentStateChangingOperation().
	 */
	@Override
	public Operation<?> getCurrentStateChangingOperation() {
		return _operationOwnerDelegate.getCurrentStateChangingOperation();
	}

	/**
	 * Register an operation waiting to be executed.
	 * @see OperationOwnerDelegate#registerOperation(Operation)
	 */
	@Override
	public void registerOperation(Operation<?> operation) {
		_operationOwnerDelegate.registerOperation(operation);
	}

	/**
	 * Callback from operations when they are complete.
	 * @see OperationOwnerDelegate#operationComplete(Operation)
	 */
	@Override
	public void operationComplete(Operation<?> operation) {
		_operationOwnerDelegate.operationComplete(operation);
	}

	/**
	 * Determine whether a modification key is valid.
	 * @see OperationOwnerDelegate#validateKey(ModificationKey)
	 */
	@Override
	public boolean validateKey(ModificationKey key) {
		return _operationOwnerDelegate.validateKey(key);
	}

	/**
	 * Get the signal which this model dispatches.
	 * @return
	 *        Reference to a signal that dispatches
	 *        any time the properties isSignedIn,
	 *        hasAuthentication or
	 *        currentStateChangingOperation change.
	 */
	public Signal<List<PropertyChange<AuthenticationModel>>> getChangedSignal() {
		return _changedSignal;
	}
	
	/** 
	 * Initiate a sign-in operation, failing if a sign-in operation
	 * or sign-out operation is in progress. 
	 * @return
	 *        Reference to the sign-in operation, possibly null.
	 */
	public SignInOperation signIn(String username, String password) {
		// Only one sign-in or sign-out can be in flight at a time; a second request gets null
		// instead of waiting in a queue.
		if (getCurrentStateChangingOperation() != null) {
			return null;
		}
		SignInOperation operation = null;
		// The operation is passed this model as its owner, which is how registration and
		// completion reach the delegate and raise currentStateChangingOperation changes.
		operation = _operationFactory.createSignIn(this, username, password);
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			// A double start is logged and reported as null, the same as the busy case, so callers
			// cannot tell the two apart.
			DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			return null;
		}
		return operation;
	}
	
	/**
	 * Attempt a sign-out operation, failing if a sign-in or sign-out operation
	 * is in progress.
	 * @return
	 *        Reference to a SignOutOperation, possibly null.
	 */
	public SignOutOperation signOut() {
		// This uses the same single-operation rule as signIn, so a sign-out is refused while a
		// sign-in is running, and the reverse.
		if (getCurrentStateChangingOperation() != null) {
			return null;
		}
		SignOutOperation operation = null;
		operation = _operationFactory.createSignOut(this);
		try {
			operation.start(_executor);
		} catch (Operation.DoubleStartException e) {
			DpsLog.w(DpsLogCategory.MODEL, e, "Unexpected double start");
			return null;
		}
		return operation;
	}
	
	/**
	 * Check if current session is authenticated.
	 * @return
	 *        True if the user is currently authenticated; otherwise, false.
	 */
	public boolean isSignedIn() {
		return _authenticationProvider.isAuthenticated();
	}
	
	/**
	 * Check if the current authentication implementation
	 * uses a WebView to provide a user agent.
	 * @return
	 *        True if the current authentication implementation
	 *        relies on a web view; otherwise, false.
	 */
	public boolean isAuthenticationUsingWebView() {
		return _authenticationProvider.isAuthenticationUsingWebView();
	}
	
	/**
	 * Check whether the underlying AuthenticationProvider
	 * declares authentication to be enabled.
	 * @return
	 *        True if authentication is enabled; otherwise, false.
	 */
	public boolean hasAuthentication() {
		return _authenticationProvider.isAuthenticationEnabled();
	}
	
    /**
     * Mark restricted collections to be force auto-updated at the next point of refresh.
     */
    public void markRestrictedContentToForceAutoUpdate() {
        // Each entry is persisted on its own in the background, so the flags may reach storage at
        // different times.
        List<UnversionedReference> allUnversionedReferenceCollectionWithHash = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
        for (UnversionedReference<FilteredCollection> unversionedReference : allUnversionedReferenceCollectionWithHash) {
        	// Force a refresh of the entry itself
        	unversionedReference.setForceAutoUpdate(true);
            unversionedReference.backgroundPersist();
        }
    }
    
    /**
     * Mark restricted collections to try a visibility update and an auto-update.
     */
    public void markRestrictedContentToTryAutoVisibilityUpdateAndTryAutoUpdate() {
        // A visibility update and a content update are both requested, because signing in can
        // reveal entries as well as change them.
        List<UnversionedReference> allUnversionedReferenceCollectionWithHash = _databaseUtils.getAllUnversionedReferenceCollectionWithHash();
        for (UnversionedReference<FilteredCollection> unversionedReference : allUnversionedReferenceCollectionWithHash) {
        	// Try to update the visibility of the entry
        	unversionedReference.setTryAutoVisibilityUpdate(true);
        	// Try to update the entry
        	unversionedReference.setTryAutoUpdate(true);
            unversionedReference.backgroundPersist();
        }
    }

}
