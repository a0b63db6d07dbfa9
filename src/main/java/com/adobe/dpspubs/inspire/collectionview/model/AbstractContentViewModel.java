package com.adobe.dpspubs.inspire.collectionview.model;

import com.adobe.dpspubs.inspire.MainApplication;
import com.adobe.dpspubs.inspire.model.DynamicContent;
import com.adobe.dpspubs.inspire.signal.SignalFactory;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.inject.Inject;

/**
 * Abstract class representing the view model for a piece of CollectionView content.  All view models of the collection
 * content inherit from this.
 * 
 * @param <T> The type of object that defines the specific <em>model</em> object for the content.    
 */
public abstract class AbstractContentViewModel<T> {

	/**
	 * Controls whether model changes dispatch Signals or not.
	 */
	public enum DispatchChange {
		YES,
		NO
	}

	public final DynamicContent dynamicContent;

    /**
     * Lock used to implement the readers-writer lock pattern.
     */
    protected final ReentrantReadWriteLock _lock = new ReentrantReadWriteLock();

    /**
     * Shortcut for accessing the write lock
     */
    protected final Lock _writeLock = _lock.writeLock();
    /**
     * Shortcut for accessing the read lock
     */
    protected final Lock _readLock = _lock.readLock();

    /**
     * Set only by the inject adapter; it is null until the injection in the constructor runs.
     */
    @Inject SignalFactory _signalFactory;

	/**
	 * The <em>model</em> object used for populating the view.
	 */
	public final T model;

	/**
	 * Creates a view model for the given model overlay.  
	 * 
	 * @param overlay The <em>model</em> object that defines the content overlay. 
	 * @param dynamicContent The DynamicContent that contains the overlay.
	 */
	public AbstractContentViewModel(T overlay, DynamicContent dynamicContent) {
		// A null model is rejected here so subclasses can use model without null checks.
		if (overlay == null)
			throw new IllegalArgumentException("Overlay must not be null");
		this.model = overlay;
		this.dynamicContent = dynamicContent;

        // Injection runs in the base constructor, so _signalFactory is set before subclass field
        // initializers that call createSignal().
        MainApplication.getApplication().getApplicationGraph().inject(this);
	}	

}
