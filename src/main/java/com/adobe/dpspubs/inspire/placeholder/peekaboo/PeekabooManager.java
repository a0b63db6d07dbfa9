/*
 * An injected singleton that holds the context, the preferences service and two lookup maps
 * between collection views, their controllers and the view controllers that own them. Both maps
 * are plain HashMaps, so any access from more than one thread needs outside synchronization.
 */
package com.adobe.dpspubs.inspire.placeholder.peekaboo;

import android.content.Context;

import com.adobe.dpspubs.inspire.collectionview.controller.AbstractEntityViewController;
import com.adobe.dpspubs.inspire.collectionview.view.CollectionView;
import com.adobe.dpspubs.inspire.utils.PreferencesService;

import java.util.HashMap;
import java.util.Map;

import javax.inject.Inject;
import javax.inject.Singleton;

@Singleton
public class PeekabooManager
{

	/**
	 * Together the maps let a view controller be followed to its collection view, and from there
	 * to that view's controller.
	 */
	private Map<CollectionView, PeekabooController>		_collectionViewMap = new HashMap<CollectionView, PeekabooController>();
	private Map<AbstractEntityViewController, CollectionView>	_viewControllerMap = new HashMap<AbstractEntityViewController, CollectionView>();

	private final Context								_context;
	private final PreferencesService					_preferencesService;
	
	@Inject
	public PeekabooManager(Context context, PreferencesService preferencesService)
	{
		_context = context;
		_preferencesService = preferencesService;
	}

}
